/*
 * Names the check type applied to MQTT payloads, which arrive as Netty ByteBufs.
 */
package io.gatling.mqtt

import io.gatling.core.check.Check
import io.netty.buffer.ByteBuf

package object check {

  type MqttCheck = Check[ByteBuf]
}
