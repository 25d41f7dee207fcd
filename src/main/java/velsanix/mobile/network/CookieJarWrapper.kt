package velsanix.mobile.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps the cookies the server sets, the session cookie among them, in memory for the life of the
 * app, and sends them back on every matching request. [clearCookies] forgets them all, which ends
 * the session on this side.
 */
open class CookieJarWrapper : CookieJar {

    private val cookies = mutableListOf<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(this.cookies) {
            // A cookie replaces the stored one with the same name, domain and path; one that has
            // already expired only removes it.
            cookies.forEach { cookie ->
                this.cookies.removeAll {
                    it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
                }
                if (cookie.expiresAt > System.currentTimeMillis()) this.cookies.add(cookie)
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
        cookies.removeAll { it.expiresAt <= System.currentTimeMillis() }
        cookies.filter { it.matches(url) }
    }

    open fun clearCookies() {
        synchronized(cookies) { cookies.clear() }
    }
}
