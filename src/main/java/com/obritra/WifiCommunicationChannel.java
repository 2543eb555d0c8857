/*
 * Wraps one connected TCP socket in data streams, records which peer owns it and whether a
 * handshake has gone out, and exchanges length-prefixed packets with the other side. A channel
 * takes one socket through setSocket, called from the constructor. After that, readPacket pulls a
 * 4-byte big-endian size and then that many payload bytes. Size or read failures are reported to
 * native code through OriginJNIFunctions. disconnect and readPacket synchronize on the channel
 * itself, so closing and reading never run at the same time.
 */
package com.obritra;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WifiCommunicationChannel {
    public static final String TAG = "wifi_channel";
    public DataOutputStream output = null;
    public DataInputStream input = null;
    public Socket socket = null;
    public String address = null;
    public InetAddress inetAddress = null;

    private boolean _createdByServerSocket = false;

    private WifiPeer peer = null;
    private boolean _handShakeSent = false;

    public WifiCommunicationChannel(Socket socket, boolean serverSocket)
    {
        setSocket(socket, serverSocket);
    }

    /**
     * Links both ways: the peer also gets this channel through setChannel, so each side can reach
     * the other.
     */
    public void identify(WifiPeer peer)
    {
        this.peer = peer;
        peer.setChannel(this);
    }

    public boolean identified()
    {
        return (peer != null);
    }

    public WifiPeer getPeer()
    {
        return peer;
    }

    public void setHandShakeSent()
    {
        _handShakeSent = true;
    }

    public boolean handShakeSent()
    {
        return _handShakeSent;
    }

    public boolean createdByServerSocket()
    {
        return _createdByServerSocket;
    }

    /**
     * Takes only the first non-null socket. Later calls are logged and ignored until disconnect
     * clears the field. If opening a stream throws, that stream field stays null, and readPacket
     * then returns null.
     */
    public void setSocket(Socket newSocket, boolean serverSocket)
    {
        if(newSocket == null)
        {
            Log.e(TAG, "trying to set channel socket to a null one");
            return;
        }

        if(socket != null)
        {
            Log.e(TAG, "trying to set channel socket, but it already has one");
            return;
        }

        socket = newSocket;
        _createdByServerSocket = serverSocket;

        inetAddress = socket.getInetAddress();
        address = inetAddress.getHostAddress();

        try
        {
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The fields are nulled even when a close throws, so identified() and the handshake flag
     * survive, but a new socket can be set afterwards.
     */
    public void disconnect()
    {
        synchronized (this) {
            try {
                if (output != null)
                    output.close();

                if (input != null)
                    input.close();

                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            input = null;
            output = null;
            socket = null;
        }
    }

    // allocating 1MB as maximum packet size
    private static final int MAX_PACKET_SIZE = 1024 * 1024;
    /**
     * Returns null both when data is not ready yet and on errors, so callers cannot tell the two
     * apart by the result alone.
     */
    public byte[] readPacket()
    {
        if(input == null)
            return null;

        try
        {
            synchronized (this) {
                // if we've received packet header, we can sure
                // at least have enough bytes for the size.
                if (input.available() <= 4)
                    return null;

                // Consumes the size header even if it is then rejected. For example, bytes 00 00
                // 01 00 give 256.
                int dataSize = input.readInt();
                if (dataSize < 1 || dataSize > MAX_PACKET_SIZE) {
                    Log.e(TAG, "packet error, got size: " + String.valueOf(dataSize));
                    OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
                    OriginJNIFunctions.originOnMatchMakingError("Error: got packet size 0.");
                    return null;
                }

                // For dataSize 3, three single-byte reads fill indices 0 to 2. Each read may block
                // until its byte arrives.
                byte[] buffer = new byte[dataSize];
                int readBytes = 0;
                for (; readBytes < dataSize; ++readBytes) {
                    int byteValue = input.read();
                    // read() returns -1 only at end of stream, meaning the remote side closed
                    // before the whole payload came.
                    if (byteValue == -1) {
                        Log.e(TAG, "error reading packet. got -1. probably disconnected");
                        OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
                        OriginJNIFunctions.originOnMatchMakingError("Error: error reading packet data.");
                        return null;
                    }

                    buffer[readBytes] = (byte) byteValue;
                }

                // this should never be executed.
                if (readBytes != dataSize) {
                    Log.e(TAG, "error reading packet. tried to read " + String.valueOf(dataSize) +
                            " bytes, but actually read " + String.valueOf(readBytes) + " bytes.");
                    OriginJNIFunctions.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
                    return null;
                }

                return buffer;
            }
        }
        catch(IOException e)
        {
            Log.e(TAG, "error receiving packet");
        }

        return null;
    }

    /**
     * writeInt sends the value as four big-endian bytes, matching the size format readPacket
     * expects.
     */
    public void writeAndroidHeader()
    {
        try {
            // header value identifying an android peer
            output.writeInt(1157563407);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
