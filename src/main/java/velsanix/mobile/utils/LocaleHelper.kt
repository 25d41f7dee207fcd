package velsanix.mobile.utils

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats numbers and currencies for currentLocale and maps it onto one of supportedLocales.
 */
class LocaleHelper(private val currentLocale: Locale) {
    companion object {
        fun localizedNumber(number: Number?, fractionDigits: Int? = null) =
            LocaleHelper(Locale.getDefault()).toLocalizedNumber(number, fractionDigits)

        fun localizedCurrency(number: Number?, currencyCode: String? = null): String =
            LocaleHelper(Locale.getDefault()).toLocalizedCurrency(number, currencyCode)

        /**
         * Gives a BCP 47 tag of the resolved locale, e.g. "zh-Hans" for zh-Hans-CN.
         */
        fun getDisplayLanguageCode() = LocaleHelper(Locale.getDefault()).toSupportedLocale().toLanguageTag()
    }

    /**
     * Order matters: index 0 is the final fallback, and earlier entries win ties in
     * resolveSupportedLocale. Plain "zh" precedes the script variants.
     */
    private val supportedLocales = listOf(
        // English (US)
        Locale("en", "US"),

        // Polish (Poland)
        Locale("pl", "PL"),

        // Spanish
        Locale("es", "ES"),

        // Français
        Locale("fr", "FR"),

        // British English
        Locale("en", "GB"),

        // Language script
        Locale("zh"),
        Locale.Builder().setLanguage("zh").setScript("Hans").build(), // Simplified
        Locale.Builder().setLanguage("zh").setScript("Hant").build(), // Traditional
    )

    fun toSupportedLocale(): Locale {
        return resolveSupportedLocale()
    }

    /**
     * Format a number according to the specified locale.
     * @param number The number to format.
     * @param fractionDigits The number of fractional digits if you want to have consistency. Usually needed in prices.
     * If null - number of fractional digits for locale are used.
     */
    fun toLocalizedNumber(number: Number?, fractionDigits: Int?): String {
        return number?.let {
            val numberFormat = NumberFormat.getInstance(currentLocale)
            // Setting both bounds forces exactly this many decimals: with 2 in en-US, 5 becomes
            // "5.00" and 1.239 becomes "1.24".
            fractionDigits?.let {
                numberFormat.minimumFractionDigits = it
                numberFormat.maximumFractionDigits = it
            }
            numberFormat.format(number)
        }.orEmpty()
    }

    /**
     * Format given [number] according to the [currentLocale]. If the passed [number] is null
     * or formatting fails, an empty string will be returned.
     *
     * @param number The number to be formatted as a currency.
     * @param currencyCode The currency code (ISO 4217) to use for the formatting. If not provided,
     * the currency will be derived from the [currentLocale].
     * @return The formatted currency string, or an empty string if the [number] is null.
     */
    fun toLocalizedCurrency(number: Number?, currencyCode: String?): String {
        // Currency.getInstance throws for an unknown code and may throw for a locale without a
        // supported country. The error is logged and "" returned.
        return runCatching {
            number?.let {
                if (currencyCode.isNullOrBlank())
                    // The symbol is prefixed with no space and two decimals, whatever the locale's
                    // own currency pattern; e.g. 5 with "USD" in en-US gives "$5.00".
                    Currency.getInstance(currentLocale).symbol + toLocalizedNumber(
                        number = number,
                        fractionDigits = 2
                    )
                else Currency.getInstance(currencyCode).symbol + toLocalizedNumber(
                    number = number,
                    fractionDigits = 2
                )
            }.orEmpty()
        }.getOrElse {
            it.error()
            return ""
        }
    }

    /**
     * Получаем локаль. Если ее нет в списке поддерживаемых локалей, то
     * подбираем поддерживаемую с таким же языком но без стран, script и т.п.
     * Если и это не удалось, то вернем первую по списку.
     */
    private fun resolveSupportedLocale(): Locale {
        // Tiers are exact match, then same language and script, then same language, then English.
        // E.g. en-CA gives en-US, zh-TW without a script gives plain zh, and de-DE gives en-US.
        return when {
            // Локаль найдена в списке поддерживаемых -> вернем
            supportedLocales.contains(currentLocale) -> currentLocale

            // Неоднозначность. Найдем совпадение по языку и script. (Приоритет на тот что указан первым в списке)
            supportedLocales.firstOrNull { locale ->
                currentLocale.language == locale.language &&
                        currentLocale.script == locale.script
            } != null -> supportedLocales.first { locale ->
                currentLocale.language == locale.language &&
                        currentLocale.script == locale.script
            }

            // Неоднозначность. Найдем по языку
            supportedLocales.firstOrNull { currentLocale.language == it.language } != null -> {
                supportedLocales.first { currentLocale.language == it.language }
            }

            // Язык не поддерживается -> вернем английский
            else -> supportedLocales[0]
        }
    }
}
