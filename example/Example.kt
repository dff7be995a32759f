/*
 * Runs two TaskDispatcher kinds on the plain JVM: kind 5 writes a byte array through a
 * Channel.Writer into a stream, and kind 4 delivers a Response to a callback whose Handle wraps a
 * controller Request. It then prints what each left behind.
 */
import app.dispatch.TaskDispatcher
import control.Channel
import control.Controller
import control.Response
import control.ResponseCallback
import events.Handle
import java.io.ByteArrayOutputStream

/** Runs TaskDispatcher kinds 5 (stream write) and 4 (controller update) on the plain JVM. */
fun main() {
    val out = ByteArrayOutputStream()
    TaskDispatcher(Channel.Writer(out), "hello".toByteArray(), null, 5).run()
    println("kind 5 wrote: ${out.toString(Charsets.UTF_8)}")

    val controller = Controller { println("kind 4 updated the controller: results ${it.state.registry.results}, changed ${it.changed}") }
    val request = controller.Request()
    TaskDispatcher(ResponseCallback(Handle(request)), "ping", Response("answer", 42), 4).run()
    println("kind 4 stored on the request: ${request.value}")
}
