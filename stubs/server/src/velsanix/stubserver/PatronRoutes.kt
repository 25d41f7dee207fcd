package velsanix.stubserver

/**
 * Part of the stand-in library server (stubs/server), not of the app: the patron side (login,
 * session, holds, checkouts, fines). Registers no route yet; the account side of the server
 * replaces this file.
 */
fun registerPatronRoutes(router: Router, store: Store) = Unit
