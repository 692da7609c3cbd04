package socket.mbos.io.util
