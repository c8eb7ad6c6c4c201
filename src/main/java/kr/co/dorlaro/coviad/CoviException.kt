/*
 * Raised for an unusable config and for blank or malformed VAST text.
 */
package kr.co.dorlaro.coviad

class CoviException(message: String) : Exception(message)
