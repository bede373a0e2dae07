// Stand-in for the app's report server: a loopback HTTP server that keeps and prints each POSTed
// body, with its headers, and answers 200. Port 0 picks a free port.
package report

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class ReportServer(port: Int) {
  val received = LinkedBlockingQueue<Pair<Headers, String>>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  val url = "http://127.0.0.1:${server.address.port}/report"

  init {
    server.createContext("/report") { exchange ->
      val body = exchange.requestBody.readBytes().decodeToString()
      println("report server got: $body")
      received += exchange.requestHeaders to body
      exchange.sendResponseHeaders(200, -1)
      exchange.close()
    }
    server.start()
  }
}
