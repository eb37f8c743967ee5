package se.melvaren.stc.stubs

// The STC server stand-in's endpoints for the chat jobs.
internal fun StcServer.chatRoutes() {
}
