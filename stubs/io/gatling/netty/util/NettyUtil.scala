// Stand-in for the host load-test engine's netty utilities that this module calls.
package io.gatling.netty.util

import java.nio.charset.StandardCharsets.UTF_8

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ ByteBuf, ByteBufUtil }
import io.netty.channel.{ ChannelFactory, ChannelOption }
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel

object ByteBufUtils {
  /** The readable bytes, leaving the reader index where it is. */
  def byteBuf2Bytes(byteBuf: ByteBuf): Array[Byte] = ByteBufUtil.getBytes(byteBuf)
}

object Utf8ByteBufCharsetDecoder {
  def decodeUtf8(byteBuf: ByteBuf): String = byteBuf.toString(UTF_8)
}

object Transports {
  /** The runner's event loops are NIO ones, so channels are NIO whatever native transport setting is given. */
  def newSocketChannelFactory(useNativeTransport: Boolean, useIoUring: Boolean): ChannelFactory[_ <: SocketChannel] =
    () => new NioSocketChannel

  def configureTcpOptions(bootstrap: Bootstrap, connectTimeoutMillis: Int, soKeepAlive: Boolean, useEpoll: Boolean): Bootstrap =
    bootstrap
      .option[Integer](ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis)
      .option[java.lang.Boolean](ChannelOption.SO_KEEPALIVE, soKeepAlive)
      .option[java.lang.Boolean](ChannelOption.TCP_NODELAY, true)
}
