package se.melvaren.stc.stubs

// Starts the STC server stand-in (StcServer.kt) alone and prints its base URL:
// args = [port (0 = any free port)] [seed file].

import java.io.File

object StcServerMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = if (args.size > 1) StcServer(File(args[1])) else StcServer()
        println(server.start(args.getOrNull(0)?.toInt() ?: 0))
    }
}
