package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the settings jobs.
internal fun StcServer.settingsRoutes() {
}
