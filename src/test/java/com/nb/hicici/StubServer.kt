package com.nb.hicici

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The stub API server from stubs/, started once for the whole test run on a free port; the app's
 * base address setting points at it. Tasks advance every [STEP] seconds there.
 */
object StubServer {
    private const val STEP = "0.3"

    val address: String by lazy {
        val process = ProcessBuilder("python3", "stubs/api_server.py", "0", "--step", STEP)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        val first = reader.readLine() ?: error("the stub server printed nothing")
        // Keeps reading its log so that the pipe never fills up.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        Regex("""http://[0-9.]+:\d+""").find(first)?.value ?: error("no address in: $first")
    }

    /** Points the app at the server; called before the activity starts. */
    fun use() {
        System.setProperty("hicici.api.base", address)
    }
}
