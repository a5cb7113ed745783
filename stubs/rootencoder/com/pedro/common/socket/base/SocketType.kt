// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.common.socket.base

enum class SocketType { KTOR, JAVA }
