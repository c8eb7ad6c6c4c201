/*
 * Runs a fixed sample VAST 3.0 response through the parser and prints the result. vastXml supplies
 * one InLine ad: a 15-second Linear creative with quartile and progress trackers, one progressive
 * MP4 MediaFile, and several typed Extension blocks. main builds a CoviConfig, creates an empty
 * VastAd and hands it to VastParser together with the XML. It calls parseXml before prettyPrint,
 * so the printed text comes from the same VastAd instance the parser was given.
 */
package kr.co.dorlaro.coviad

import kr.co.dorlaro.coviad.vast.model.VastAd

/**
 * Returns a complete InLine ad that exercises most branches a parser meets. The Tracking events
 * include three "progress" entries that differ only by offset, so they cannot be keyed by event
 * name alone. One progress entry has an empty CDATA body and an offset of 00:00:30, past the
 * 00:00:15 Duration. Several NativeItem elements are empty or self-closing (sub_copy,
 * landing_title, end_card).
 */
fun vastXml(): String {
    // The raw string begins directly with the XML declaration, because XML allows no whitespace
    // before it. Triple quotes let ampersands and quotes pass through as written; in the URLs, the
    // ampersands sit inside CDATA, so they need no entity escaping.
    return """<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0" xmlns:xs="http://www.w3.org/2001/XMLSchema">
  <Ad id="508">
    <InLine>
      <AdSystem version="1.0">SampleAds</AdSystem>
      <AdTitle><![CDATA[messenger편]]></AdTitle>
      <Impression id="Impression"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/imp?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Impression>
      <Description><![CDATA[퇴근 후 카톡 보기 싫다면 지금이 이직 준비를 시작할 때]]></Description>
      <Creatives>
        <Creative id="431" sequence="1">
          <Linear>
            <Duration>00:00:15</Duration>
            <TrackingEvents>
              <Tracking event="start"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/atp?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="firstQuartile"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/qtr1?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="midpoint"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/qtr2?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="thirdQuartile"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/qtr3?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="complete"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/qtr4?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="progress" offset="00:00:03"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/vimp?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="progress" offset="00:00:15"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/sec15?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
              <Tracking event="progress" offset="00:00:30"><![CDATA[]]></Tracking>
            </TrackingEvents>
            <MediaFiles>
              <MediaFile delivery="progressive" type="video/mp4" width="640" height="360"><![CDATA[https://api.wecandeo.com/video/default/BOKNS9AQWrF5luxJ3vFHO6RzJ0fBngJYcmGiioiiTmR62tSLVIzismqtvMxzxNx4FQQjRTv2wG0dVk77pdipLAFG9gieie]]></MediaFile>
            </MediaFiles>
          </Linear>
        </Creative>
      </Creatives>
      <Extensions>
        <Extension type="native_item">
          <NativeItem attr="logo"><![CDATA[https://assets.adserver.example/image/661300b285073b9226fb6865f9e2aaab53f17b1b]]></NativeItem>
          <NativeItem attr="name"><![CDATA[샘플광고주]]></NativeItem>
          <NativeItem attr="title"><![CDATA[messenger편]]></NativeItem>
          <NativeItem attr="ad_channel">Y</NativeItem>
          <NativeItem attr="ad_identity">Y</NativeItem>
          <NativeItem attr="body_copy"><![CDATA[퇴근 후 카톡 보기 싫다면 지금이 이직 준비를 시작할 때]]></NativeItem>
          <NativeItem attr="thumbnail">https://assets.adserver.example/image/5009085eba402fe4ac3a13adcaea0249bd288e42</NativeItem>
          <NativeItem attr="sub_copy"><![CDATA[]]></NativeItem>
          <NativeItem attr="landing_button">N</NativeItem>
          <NativeItem attr="landing_title"/>
          <NativeItem attr="end_card"/>
        </Extension>
        <Extension type="play_type">
          <Tracking event="atp"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/atp?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
          <Tracking event="ctp"><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/ctp?adsid=508&crid=431&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></Tracking>
        </Extension>
        <Extension type="viewable_rate">
          <Rate>100</Rate>
        </Extension>
        <Extension type="video_aspect_ratio">
          <VideoAspectRatio>16:9</VideoAspectRatio>
        </Extension>
        <Extension type="cashslide">
          <ClickThrough><![CDATA[http://m.advertiser.example/companylab?utm_source=adnetwork&utm_medium=video&utm_campaign=career_move_20_2H&utm_term=messenger]]></ClickThrough>
          <ClickTracking><![CDATA[https://adserver.example/media_5caec08048760/sec_5caec08048760/slot_moappaos/click?adsid=508&crid=431&clickid=11715&ip=203.0.113.10&ad_vid=0d7da4a700308b9a&category=gametest&country=KR&dty=a&rnd=198841]]></ClickTracking>
        </Extension>
      </Extensions>
    </InLine>
  </Ad>
</VAST>
"""
}

/**
 * Returns a non-VAST error document whose root is Error, with Code and Message in CDATA. A caller
 * parsing a server reply has to tell this shape apart from a VAST root.
 */
fun errorXml(): String {
    return """<?xml version="1.0" encoding="UTF-8"?>
<Error>
    <Code><![CDATA[E001]]></Code>
    <Message><![CDATA[type 값이 정의되지 않았습니다.]]></Message>
</Error>"""
}

/**
 * Builds the configuration, parses the sample VAST into a fresh VastAd and prints it.
 */
fun main() {
    // The builder chain's result is not stored. Only effects of build() itself, if any, remain
    // after this line.
    CoviConfig.Builder().type("dev").pcode("covi-pub").category("gametest").playtype("atp").build()
    val xml = vastXml()
    // The same VastAd instance is passed to the parser and later printed. The parser gets no other
    // object in which to return results.
    val vastAd = VastAd()
    val vastParser = VastParser(xml, vastAd)
    vastParser.parseXml()
    println(vastAd.prettyPrint())
}
