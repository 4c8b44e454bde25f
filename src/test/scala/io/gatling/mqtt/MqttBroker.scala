/*
 * Starts a private mosquitto process on a free loopback port for tests and offers helpers that run
 * scenarios against it. The constructor writes a config file into a temp directory and launches
 * the broker with its output sent to a log file. It then blocks until a TCP connect to the port
 * succeeds or ten seconds pass, and close destroys the process. In the companion, run hands a
 * protocol and a chain to Runner.run. withClients parks connected users in a hold action so a test
 * can drive their clients directly, and onLoop runs that work on each user's event loop.
 */
package io.gatling.mqtt

import java.net.{ InetAddress, ServerSocket, Socket }
import java.nio.file.{ Files, Path }
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import scala.concurrent.{ Await, ExecutionContext, Future }
import scala.concurrent.duration._
import scala.util.Try

import io.gatling.commons.validation.Success
import io.gatling.core.Predef._
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.config.GatlingConfiguration
import io.gatling.core.session.Session
import io.gatling.mqtt.Predef._
import io.gatling.mqtt.action.Mqtt
import io.gatling.mqtt.protocol.MqttClientInstance
import io.gatling.mqtt.protocol.MqttProtocol.MqttProtocolKey
import io.gatling.runner.{ RunResult, Runner }

/** A mosquitto of its own on a free loopback port, logging verbosely, with extra configuration lines. */
final class MqttBroker(config: String*) extends AutoCloseable {
  /**
   * Chosen once per broker, and used both by the listener line of the config and by mqttProtocol,
   * so clients reach this broker only.
   */
  val port: Int = MqttBroker.freePort()
  private val dir = Files.createTempDirectory("mosquitto")
  private val logFile = dir.resolve("mosquitto.log")
  private val configFile = Files.writeString(dir.resolve("mosquitto.conf"), (Seq(s"listener $port 127.0.0.1", "user root") ++ config).mkString("", "\n", "\n"))
  /**
   * Prefers the absolute path when it is executable and otherwise leaves the lookup to PATH.
   */
  private val executable = Seq("/usr/sbin/mosquitto").find(p => Files.isExecutable(Path.of(p))).getOrElse("mosquitto")
  private val process = new ProcessBuilder(executable, "-v", "-c", configFile.toString).redirectErrorStream(true).redirectOutput(logFile.toFile).start()
  // The Boolean result is not checked, so construction returns after the ten seconds whether or
  // not the port ever accepted a connection.
  MqttBroker.eventually(10.seconds)(Try(new Socket(InetAddress.getLoopbackAddress, port).close()).isSuccess)

  /**
   * Reads the whole file on each call, so a caller polling it sees whatever the -v output has
   * written so far.
   */
  def log: String = Files.readString(logFile)

  def mqttProtocol: Mqtt = mqtt.broker("localhost", port)

  override def close(): Unit = process.destroy()
}

object MqttBroker {
  def anonymous = new MqttBroker("allow_anonymous true")

  def freePort(): Int = {
    // Port 0 lets the operating system choose a free port, and the socket is closed in finally so
    // the broker can bind that port afterwards.
    val socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress)
    try socket.getLocalPort finally socket.close()
  }

  /**
   * Evaluates condition once at once, then every 20 ms until it holds or the deadline passes, and
   * returns the last result, so false means it timed out; a 10 s timeout gives about 500 polls.
   */
  def eventually(timeout: FiniteDuration)(condition: => Boolean): Boolean = {
    val deadline = timeout.fromNow
    var met = condition
    while (!met && deadline.hasTimeLeft()) {
      Thread.sleep(20)
      met = condition
    }
    met
  }

  def tempFile(dir: Path, name: String, content: String): String = Files.writeString(dir.resolve(name), content).toString

  /**
   * users and configuration have defaults, and tests pass the user count in the second parameter
   * list, as run(...)(3) does; 30 s is the run timeout given to Runner.
   */
  def run(protocol: Mqtt, chain: ActionBuilder*)(implicit users: Int = 1, configuration: GatlingConfiguration = GatlingConfiguration()): RunResult =
    Runner.run(MqttProtocolKey, protocol.mqttProtocol, "test", users, chain.toList, configuration, 30.seconds)

  /** Connects the users and hands their connected clients to f, then lets them exit. */
  def withClients(protocol: Mqtt, users: Int = 1)(f: IndexedSeq[(Session, MqttClientInstance)] => Unit): RunResult = {
    // Filled from the users' event loops and drained by the calling thread.
    val held = new LinkedBlockingQueue[(Session, Action)]
    // hold never calls next; it stores the session with its next action, so each user stays parked
    // right after connecting.
    val hold: ActionBuilder = (_, next) =>
      new Action {
        override val name = "hold"
        override def execute(session: Session): Unit = held.add(session -> next)
      }
    // Runs on the global pool because the call blocks until every user finishes, and that only
    // happens once the finally below resumes them.
    val run = Future(MqttBroker.run(protocol, mqtt("connect").connect, hold)(users))(ExecutionContext.global)
    // Waits up to 10 s per user; sorting by userId fixes the order, so the first element is user
    // 1, which patterns such as IndexedSeq(subscriber, publisher) rely on.
    val sessions = (1 to users).map(_ => held.poll(10, SECONDS)).sortBy(_._1.userId)
    try f(sessions.map { case (session, _) => session -> (MqttClientInstance.getClient(session) match { case Success(instance) => instance; case _ => null }) })
    finally sessions.foreach { case (session, next) => session.eventLoop.execute(() => next ! session) }
    // Waits for the run only after the users are released, since it cannot finish before.
    Await.result(run, 30.seconds)
  }

  /** Runs f on the user's event loop, where its client is used, and returns what f returns. */
  def onLoop[T](session: Session)(f: => T): T = session.eventLoop.submit(() => f).get(10, SECONDS)
}
