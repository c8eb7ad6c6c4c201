/*
 * Holds an immutable ad request configuration that is built through a fluent Builder whose setters
 * normalise input. The constructor is private, so instances come from Builder.build(), and
 * allSatisfy() then checks the required fields.
 */
package kr.co.dorlaro.coviad

class CoviConfig private constructor(
    val type: String,
    val pcode: String,
    val category: String,
    val dty: String,
    val browser: Int,
    val age: Int,
    val gender: String,
    val adid: String,
    val playtype: String,
    val aeft: Int
) {
    /**
     * Counts four checks: type is dev or prod, pcode and category are non-blank, and playtype is
     * atp or ctp. It returns true only when all four pass, so a blank category gives 3 and false;
     * a Builder whose type() was never called keeps type empty and also fails.
     */
    fun allSatisfy(): Boolean {
        var count = 0
        if (this.type == "dev" || this.type == "prod") {
            count += 1
        }
        if (this.pcode.isNotBlank()) {
            count += 1
        }
        if (this.category.isNotBlank()) {
            count += 1
        }
        if (this.playtype == "atp" || this.playtype == "ctp") {
            count += 1
        }
        return count >= 4
    }

    /**
     * dty, browser and aeft are vals with no setters, so they keep their defaults unless passed to
     * the Builder constructor.
     */
    data class Builder(
        var type: String = "",
        var pcode: String = "",
        var category: String = "",
        val dty: String = "a",
        val browser: Int = 2,
        var age: Int = 0,
        var gender: String = "",
        var adid: String = "",
        var playtype: String = "atp",
        val aeft: Int = 2
    ) {
        /**
         * Trims and lowercases the input, so " Prod " becomes prod, and any other value such as
         * "test" falls back to dev.
         */
        fun type(type: String) = apply {
            val targetType = type.lowercase().trim()
            this.type = if (targetType == "dev" || targetType == "prod") {
                targetType
            } else {
                "dev"
            }
        }

        fun pcode(pcode: String) = apply { this.pcode = pcode }
        fun category(category: String) = apply { this.category = category }
        fun age(age: Int) = apply { this.age = if (age >= 0) age else 0 }
        fun gender(gender: String) = apply { this.gender = gender }
        fun adid(adid: String) = apply { this.adid = adid }
        /**
         * Unlike the atp default used before any call, an unrecognised value here falls back to
         * ctp.
         */
        fun playtype(playtype: String) = apply {
            val targetType = playtype.lowercase().trim()
            this.playtype = if (targetType == "atp" || targetType == "ctp") {
                targetType
            } else {
                "ctp"
            }
        }

        fun build() = CoviConfig(
            type,
            pcode,
            category,
            dty,
            browser,
            age,
            gender,
            adid,
            playtype,
            aeft
        )
    }
}
