/*
 * Keeps the peers of one Wi‑Fi group and the TCP and UDP links to them, and moves game data
 * between this device and those peers. setOwnerInfo starts a background loop (run) that, while
 * matchmaking, either accepts incoming connections (group owner) or connects to the owner and to
 * addresses the owner sends. The same loop resends handshakes on every pass, reads one packet per
 * channel, and routes API packets to handleApiPacket and all other packets to the listener. A
 * second thread queues UDP datagrams from known peer addresses, and the background loop hands them
 * to the listener. sendData writes length-prefixed frames or datagrams, and disconnectAll stops
 * both threads before closing every socket.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiGroup implements Runnable {
	public static final String TAG = "wifi_group";

	/**
	 * TCP port: the owner's server socket listens on it and clients connect to it.
	 */
	public static final int GAME_PORT = 9622;
	/**
	 * UDP port: the local datagram socket binds to it, and every unreliable packet is sent to it
	 * on the peer's side.
	 */
	public static final int GAME_PORT_UDP = 9623;

	/**
	 * Packet type codes that follow the API header; handleApiPacket ignores
	 * PACKET_CLIENT_TO_CLIENT_HANDSHAKE.
	 */
	public static final int PACKET_OWNER_TO_CLIENT_HANDSHAKE = 22000;
	public static final int PACKET_SERVER_CONNECT_WITH_PEER = 22001;
	public static final int PACKET_CLIENT_CONNECT_WITH_PEER = 22002;
	public static final int PACKET_CLIENT_TO_CLIENT_HANDSHAKE = 22003;
	public static final int PACKET_CLIENT_TO_OWNER_HANDSHAKE = 22004;

	/**
	 * Gets every non-API payload, from TCP or UDP, and is called on the background thread.
	 */
	private WifiGroupListener listener;

	/**
	 * Volatile because the background loop reads it while other threads set or clear it; while
	 * true, the loop keeps opening connections and sending handshakes.
	 */
	private volatile boolean matchmaking;

	public String groupId = "" + System.currentTimeMillis();
	public String groupType = "";
	public String groupName = "";
	/**
	 * For a client, the host to connect to; while null, the client loop just sleeps 100 ms and
	 * retries.
	 */
	public String ownerAddress = null;
	public boolean thisDeviceIsOwner = false;

	/**
	 * Only its size is used here: the owner compares open channels and each peer's reported count
	 * against it.
	 */
	public LinkedList<String> expectedPeers = new LinkedList<String>();
	/**
	 * A concurrent map because the UDP thread scans it through getPeerIdFromAddress while the
	 * background thread adds and removes peers.
	 */
	private Map<String, WifiPeer> peers = new ConcurrentHashMap<String, WifiPeer>();
	private String groupCreatorId = null;
	private String groupCreatorName = null;

	private volatile boolean connecting;
	/**
	 * Created lazily by the first accept, then reused until disconnectAll closes it.
	 */
	private ServerSocket serverSocket;
	/**
	 * Owner-supplied addresses this client must still connect to; an entry leaves the set only
	 * once its connection succeeds.
	 */
	private HashSet<String> pendingConnectionsWithServerSockets;
	/**
	 * Incoming connections still to accept: the owner recomputes it on every pass, and a client
	 * raises it for each PACKET_SERVER_CONNECT_WITH_PEER.
	 */
	private int numPendingConnectionsWithClients;

	private LinkedList<WifiCommunicationChannel> openChannels;
	private WifiCommunicationChannel ownerChannel;

	private Thread bgThread;
	/**
	 * Checked with connecting in setOwnerInfo, because a Java Thread can be started only once.
	 */
	private boolean bgThreadRunning;

	/**
	 * Parallel to pendingUnreliablePacketSenders (packet i came from sender i); both are changed
	 * only while holding this list's lock.
	 */
	private ArrayList<byte[]> pendingUnreliablePackets;
	private ArrayList<String> pendingUnreliablePacketSenders;
	private boolean udpThreadDone;
	private boolean udpThreadRunning;
	private Thread udpThread;
	private DatagramSocket udpSocket;

	/**
	 * Creates both threads without starting them and binds the UDP port; if binding fails,
	 * udpSocket stays null, so sendData sends everything over TCP and the UDP loop exits at once.
	 */
	WifiGroup(WifiGroupListener listener_) {
		listener = listener_;
		matchmaking = false;
		connecting = false;
		serverSocket = null;
		pendingConnectionsWithServerSockets = new HashSet<String>();
		numPendingConnectionsWithClients = 0;
		openChannels = new LinkedList<WifiCommunicationChannel>();
		ownerChannel = null;
		bgThread = new Thread(this);
		bgThreadRunning = false;

		pendingUnreliablePackets = new ArrayList<byte[]>();
		pendingUnreliablePacketSenders = new ArrayList<String>();
		udpThreadDone = false;
		udpThreadRunning = false;
		udpThread = new Thread(new Runnable() {

			@Override
			public void run() {
				udpThreadRunning = true;
				// One 128 KiB buffer is reused for every receive, so each datagram is copied out
				// at its real length before queuing, or the next receive would overwrite it.
				byte[] receiveData = new byte[1024 * 128];
				while (!udpThreadDone && udpSocket != null) {
					DatagramPacket packet = new DatagramPacket(receiveData,
							receiveData.length);
					try {
						udpSocket.receive(packet);
						String packetAddress = packet.getAddress()
								.getHostAddress();
						// The sender is found by matching the source IP to a peer's address;
						// datagrams from unknown hosts are dropped.
						String peerId = getPeerIdFromAddress(packetAddress);
						if (peerId != null) {
							byte[] packetData = Arrays.copyOf(
									packet.getData(), packet.getLength());
							synchronized (pendingUnreliablePackets) {
								pendingUnreliablePackets.add(packetData);
								pendingUnreliablePacketSenders.add(peerId);
							}
						} else {
							Log.e(TAG,
									"got unreliable packet from unknown source");
						}
					} catch (IOException e) {
						// disconnectAll closes the socket to unblock receive, so the loop reaches
						// this catch and then sees udpThreadDone.
						Log.e(TAG,
								"error receiving udp packet; may be ok - possibly closed the connection");
					}
				}
				udpThreadRunning = false;
			}

		});
		try {
			udpSocket = new DatagramSocket(GAME_PORT_UDP);
		} catch (SocketException e) {
			Log.e(TAG, "error creating udp socket; disabling unreliable transmission");
			udpSocket = null;
		}
	}

	public boolean isMatchmaking() {
		return matchmaking;
	}

	public void finishMatchmaking() {
		matchmaking = false;
	}

	public int getNumExpectedPeers() {
		return expectedPeers.size();
	}

	public boolean hasPeer(String id) {
		return peers.containsKey(id);
	}

	public WifiPeer getPeer(String id) {
		return peers.get(id);
	}

	/**
	 * Linear scan that returns the first peer whose non-null address equals the given string, or
	 * null if none does.
	 */
	public String getPeerIdFromAddress(String address) {
		for (Map.Entry<String, WifiPeer> entry : peers.entrySet()) {
			WifiPeer peer = entry.getValue();
			String peerAddress = peer.getAddress();
			if (peerAddress != null && address.equals(peerAddress)) {
				return peer.id;
			}
		}
		return null;
	}

	public String getCreatorId() {
		return groupCreatorId;
	}

	public String getCreatorName() {
		return groupCreatorName;
	}

	/**
	 * The order matters: clearing connecting and joining the background thread first stops new
	 * channels from opening. The wait can last through a pending 5 s accept or 2 s connect. The
	 * UDP socket is closed before its join because receive blocks until then.
	 */
	public void disconnectAll() {
		connecting = false;

		try {
			Log.d(TAG, "waiting for bgthread join...");
			if (bgThread.isAlive()) {
				bgThread.join();
			}
			Log.d(TAG, "done!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		udpThreadDone = true;
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		try {
			Log.d(TAG, "waiting for udpthread join...");
			if (udpThread.isAlive()) {
				udpThread.join();
			}
			Log.d(TAG, "done!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		for (WifiCommunicationChannel channel : openChannels) {
			channel.disconnect();
		}
		openChannels.clear();
		peers.clear();

		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the channel out of openChannels before disconnecting it, then drops the peer by id; a
	 * null peer does nothing.
	 */
	public void disconnectPeer(WifiPeer peer) {
		if (peer != null) {
			if (peer.getChannel() != null) {
				openChannels.remove(peer.getChannel());
			}
			peer.disconnect();
			peers.remove(peer.id);
		}
	}

	/**
	 * An existing creator is logged but still overwritten.
	 */
	public void setGroupCreator(String id, String name) {
		if (groupCreatorId != null) {
			Log.e(TAG,
					"error, trying to set the group creator but there is already one");
		}

		groupCreatorId = id;
		groupCreatorName = name;
	}

	/**
	 * Returns null if the id is already present, so callers get a peer back only on first
	 * insertion; the address is stored as an empty string.
	 */
	public WifiPeer addPeer(String peerId, String peerName) {
		WifiPeer peer = null;
		if (!hasPeer(peerId)) {
			peer = new WifiPeer(peerId, peerName, "");// TODO: get address
														// from channel
			peers.put(peerId, peer);
		}
		return peer;
	}

	public boolean wasCreatedBy(String id) {
		return groupCreatorId != null && groupCreatorId.equals(id);
	}

	/**
	 * Empty data is dropped. On the reliable path each frame is a 4-byte big-endian length plus
	 * the bytes, so a 10-byte payload puts 14 bytes on the stream. Null recipients means every
	 * identified channel. A failed write disconnects that peer, while unreliable send errors are
	 * only logged.
	 */
	public void sendData(byte[] data, boolean reliable, String[] recipients) {
		if (data.length > 0) {
			if (udpSocket == null || reliable) {
				// iterate over a copy: a failed send removes the channel
				for (WifiCommunicationChannel channel : new ArrayList<WifiCommunicationChannel>(openChannels)) {
					if (channel.identified()) {
						boolean shouldSendToChannel = false;
						if (recipients != null) {
							for (int i = 0; i < recipients.length; i++) {
								if (channel.getPeer().id
										.equals(recipients[i])) {
									shouldSendToChannel = true;
									break;
								}
							}
						} else {
							shouldSendToChannel = true;
						}
						if (shouldSendToChannel) {
							try {
								// Locking the channel keeps this frame from interleaving with
								// handshakes and reads done on the background thread.
								synchronized (channel) {
									if (channel.output != null) {
										channel.output.writeInt(data.length);
										channel.output.write(data);
										channel.output.flush();
									}
								}
							} catch (IOException e) {
								Log.e(TAG, "error sending data to channel");
								disconnectPeer(channel.getPeer());
							}
						}
					} else {
						Log.e(TAG,
								"trying to send data to all, but there are unidentified channels");
					}
				}
			} else {
				for (WifiCommunicationChannel channel : openChannels) {
					if (channel.identified()) {
						boolean shouldSendToChannel = false;
						if (recipients != null) {
							for (int i = 0; i < recipients.length; i++) {
								if (channel.getPeer().id
										.equals(recipients[i])) {
									shouldSendToChannel = true;
									break;
								}
							}
						} else {
							shouldSendToChannel = true;
						}
						if (shouldSendToChannel) {
							// One datagram per recipient with no length prefix; the receiver gets
							// the raw payload.
							DatagramPacket packet = new DatagramPacket(data,
									data.length, channel.inetAddress,
									GAME_PORT_UDP);
							try {
								udpSocket.send(packet);
							} catch (IOException e) {
								// should only happen if we have closed the
								// connection
								Log.e(TAG,
										"error sending unreliable packet; socket may have been closed");
							}
						}
					} else {
						Log.e(TAG,
								"trying to send unreliable data to all, but there are unidentified channels");
					}
				}
			}
		}
	}

	/**
	 * First half of a two-step sweep: any peer still marked when disconnectMarkedPeers runs is
	 * removed.
	 */
	public void markAllPeersForDisconnect() {
		for (Map.Entry<String, WifiPeer> it : peers.entrySet()) {
			it.getValue().markForDisconnect();
		}
	}

	public void disconnectMarkedPeers() {
		Iterator<Map.Entry<String, WifiPeer>> iter = peers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, WifiPeer> mapItem = iter.next();
			WifiPeer peer = mapItem.getValue();
			if (peer.isMarkedForDisconnect()) {
				Log.d(TAG, "removing stale peer");
				// Removing through the iterator first makes the peers.remove inside disconnectPeer
				// a no-op; the native side is then told the player disconnected.
				iter.remove();
				disconnectPeer(peer);
				OriginJNIFunctions.originLocalPlayerChangedState(peer.id,
						peer.name, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED);
			}
		}
	}

	/**
	 * The fields update on every call, but the threads start only on the first one; later calls
	 * just change what the running loop reads.
	 */
	public void setOwnerInfo(String _ownerAddress, boolean _thisDeviceIsOwner) {
		ownerAddress = _ownerAddress;
		thisDeviceIsOwner = _thisDeviceIsOwner;
		if (!connecting && !bgThreadRunning) {
			Log.d(TAG, "connected to group. owner: " + ownerAddress
					+ ", isOwner: " + thisDeviceIsOwner);
			connecting = true;
			matchmaking = true;
			bgThread.start();
			udpThread.start();
		}
	}

	@Override
	public void run() {
		bgThreadRunning = true;
		int numTriesConnectingToGroupOwner = 0;
		int numTriesConnectingToClient = 0;
		int numTriesConnectingToServer = 0;
		while (connecting) {
			if (matchmaking) {
				// With no channels yet, the owner blocks in accept only if peers are expected. A
				// client retries the owner every 100 ms plus a connect timeout up to 2 s, and the
				// 31st consecutive failure ends the match and leaves the loop. The continue skips
				// packet reading.
				if (openChannels.size() == 0) {
					if (thisDeviceIsOwner) {
						if (expectedPeers.size() > 0) {
							WifiCommunicationChannel channel = getChannelConnectionWithClient();
							if (channel != null) {
								openChannels.add(channel);
								numTriesConnectingToClient = 0;
							} else {
								Log.e(TAG,
										"error getting client communication channel");
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						if (ownerAddress != null) {
							ownerChannel = getChannelConnectionWithServerSocket(ownerAddress);
							if (ownerChannel != null) {
								openChannels.add(ownerChannel);
								numTriesConnectingToGroupOwner = 0;
							} else {
								Log.e(TAG, "error trying to connect group owner");
								numTriesConnectingToGroupOwner++;
								if (numTriesConnectingToGroupOwner > 30) {
									Log.e(TAG,
											"failed connecting to client "
													+ numTriesConnectingToGroupOwner
													+ " times; ending match");
									OriginJNIFunctions
											.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
									break;
								}
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				} else {
					if (thisDeviceIsOwner) {
						// For example, 3 expected peers and 1 open channel leave 2 pending; at
						// most one connection is accepted per pass.
						numPendingConnectionsWithClients = expectedPeers
								.size();
						numPendingConnectionsWithClients -= openChannels.size();
					}
					if (numPendingConnectionsWithClients > 0) {
						WifiCommunicationChannel channel = getChannelConnectionWithClient();
						if (channel != null) {
							openChannels.add(channel);
							numPendingConnectionsWithClients--;
							numTriesConnectingToClient = 0;
						} else {
							Log.e(TAG,
									"error getting client communication channel");
							numTriesConnectingToClient++;
							if (numTriesConnectingToClient > 30) {
								Log.e(TAG,
										"failed connecting to client "
												+ numTriesConnectingToClient
												+ " times; ending match");
								OriginJNIFunctions
										.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
								break;
							}
						}
					}

					// Successful addresses are removed and failed ones stay for the next pass; the
					// failure counter is shared by all addresses and never reset here.
					if (pendingConnectionsWithServerSockets.size() > 0) {
						Iterator<String> iter = pendingConnectionsWithServerSockets
								.iterator();
						while (iter.hasNext()) {
							String address = iter.next();
							Log.d(TAG,
									"pending connection, connect to: "
											+ address);
							WifiCommunicationChannel channel = getChannelConnectionWithServerSocket(address);
							if (channel != null) {
								openChannels.add(channel);
								iter.remove();
							} else {
								Log.e(TAG,
										"error getting communication channel with server socket: "
												+ address);
								numTriesConnectingToServer++;
								if (numTriesConnectingToServer > 30) {
									Log.e(TAG,
											"failed connecting to server socket "
													+ numTriesConnectingToServer
													+ " times; ending match");
									OriginJNIFunctions
											.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
								}
							}
						}
					}

					// Handshakes are resent on every matchmaking pass, so they also act as the
					// periodic status exchange.
					if (thisDeviceIsOwner) {
						sendHandShakeToClients();
					} else {
						sendHandShakeToGroupOwner();
					}
				}
			}

			if (openChannels.size() > 0) {
				for (WifiCommunicationChannel channel : openChannels) {
					byte[] packet = null;
					synchronized (channel) {
						// Reading under the channel lock keeps it separate from concurrent writes
						// in sendData.
						packet = channel.readPacket();
					}
					if (packet != null) {
						try {
							InputStream is = new ByteArrayInputStream(packet);
							DataInputStream input = new DataInputStream(is);
							boolean isApiPacket = false;
							// A packet counts as an API packet only if it has at least 4 bytes and
							// its first int equals the fixed header value; all other packets,
							// shorter ones included, go to the listener whole.
							if (packet.length >= 4) {
								int packetHeader = input.readInt();
								if (packetHeader == 1157563407) {
									isApiPacket = true;
								}
							}
							if (isApiPacket) {
								handleApiPacket(channel, input);
							} else {
								WifiPeer peer = channel.getPeer();
								if (peer == null) {
									Log.e(TAG,
											"got packet, but channel is not associated with a peer yet");
								} else {
									listener.onDataReceivedFromPeer(peer,
											packet);
								}
							}
							is.close();
							input.close();
						} catch (IOException e) {
							Log.e(TAG, "error parsing packet");
						}
					}
				}
			}
			// Drained under the lock, so the UDP thread waits while the listener runs; the peer is
			// looked up again and can be null if it was removed meanwhile.
			synchronized (pendingUnreliablePackets) {
				if (pendingUnreliablePackets.size() > 0) {
					for (int i = 0; i < pendingUnreliablePackets.size(); i++) {
						WifiPeer peer = getPeer(pendingUnreliablePacketSenders
								.get(i));
						listener.onDataReceivedFromPeer(peer,
								pendingUnreliablePackets.get(i));
					}
					pendingUnreliablePackets.clear();
					pendingUnreliablePacketSenders.clear();
				}
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bgThreadRunning = false;
	}

	/**
	 * Returns null if the server socket can't be created or if accept times out after 5000 ms; a
	 * creation failure leaves the field null, so the next call tries again.
	 */
	private WifiCommunicationChannel getChannelConnectionWithClient() {
		WifiCommunicationChannel channel = null;
		Log.d(TAG, "getting a connection with client...");
		if (serverSocket == null) {
			try {
				serverSocket = new ServerSocket(GAME_PORT);
			} catch (IOException e) {
				Log.e(TAG, "error creating server socket");
				return channel;
			}
			try {
				serverSocket.setSoTimeout(5000);
			} catch (SocketException e) {
				Log.e(TAG, "error setting server socket timeout");
				return channel;
			}
		}
		try {
			Log.d(TAG, "getting socket to client");
			Socket socket = serverSocket.accept();
			Log.d(TAG, "got socket to client");
			channel = new WifiCommunicationChannel(socket, true);
		} catch (IOException e) {
			Log.e(TAG, "server socket timed out waiting for a connection");
		}
		return channel;
	}

	/**
	 * bind(null) picks an ephemeral local port. A failed or timed-out (2000 ms) connect closes the
	 * socket and returns null.
	 */
	private WifiCommunicationChannel getChannelConnectionWithServerSocket(
			String address) {
		WifiCommunicationChannel channel = null;
		Socket socket = null;
		try {
			Log.d(TAG, "getting socket to: " + address + ", tries left: "
					+ 0);
			socket = new Socket();
			socket.bind(null);
			socket.connect(new InetSocketAddress(address, GAME_PORT), 2000);
			Log.d(TAG, "got connection to: " + address);
		} catch (IOException e) {
			Log.e(TAG, "error getting socket to: " + address);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e2) {
					Log.e(TAG,
							"error closing socket after failing to connect to: "
									+ address);
				}
			}
			return channel;
		}
		channel = new WifiCommunicationChannel(socket, false);
		return channel;
	}

	/**
	 * If the type can't be read it stays 0 and falls to the default case.
	 */
	private void handleApiPacket(WifiCommunicationChannel channel,
			DataInputStream input) {
		int packetType = 0;
		try {
			packetType = input.readInt();
		} catch (IOException e) {
			Log.e(TAG, "error reading api packet: packet type");
		}
		switch (packetType) {
		// The layout is an id length, id bytes, a name length, name bytes, and an int count. A
		// peer is created and bound to the channel only the first time its id appears. The owner
		// always sends a count of 0, so connected is reported when this client has exactly one
		// open channel.
		case PACKET_OWNER_TO_CLIENT_HANDSHAKE:
			try {
				int size = input.readInt();
				if (corruptSize(size, "peerId")) {
					break;
				}
				byte[] peerIdBuf = new byte[size];
				input.read(peerIdBuf, 0, peerIdBuf.length);
				String peerId = new String(peerIdBuf);

				size = input.readInt();
				if (corruptSize(size, "peerNameBuf")) {
					break;
				}
				byte[] peerNameBuf = new byte[size];
				input.read(peerNameBuf, 0, peerNameBuf.length);
				String peerName = new String(peerNameBuf);

				WifiPeer peer = getPeer(peerId);
				if (peer == null) {
					peer = addPeer(peerId, peerName);
					channel.identify(peer);
				}

				int numOtherPeers = input.readInt();
				if (openChannels.size() == numOtherPeers + 1) {
					OriginJNIFunctions.originLocalPlayerChangedState(peer.id,
							peer.name, OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED);
				}
			} catch (IOException e) {
				Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
			}
			break;
		case PACKET_SERVER_CONNECT_WITH_PEER:
			numPendingConnectionsWithClients++;
			break;
		// Queues the owner's address for run to connect to; a set, so repeated requests for one
		// address collapse.
		case PACKET_CLIENT_CONNECT_WITH_PEER:
			try {
				int size = input.readInt();
				if (corruptSize(size, "address")) {
					break;
				}
				byte[] addressBuf = new byte[size];
				input.read(addressBuf, 0, addressBuf.length);
				String address = new String(addressBuf);
				pendingConnectionsWithServerSockets.add(address);
			} catch (IOException e) {
				Log.e(TAG,
						"error reading api packet: PACKET_CLIENT_CONNECT_WITH_PEER");
			}
			break;
		case PACKET_CLIENT_TO_CLIENT_HANDSHAKE:
			// not handled
			break;
		// Owner side: stores the client's reported channel count and reports connected only when
		// the count first reaches expectedPeers.size(). For example, with 2 expected, reports of 1
		// then 2 trigger one notice, and later reports of 2 trigger none.
		case PACKET_CLIENT_TO_OWNER_HANDSHAKE:
			try {
				int size = input.readInt();
				if (corruptSize(size, "peerId")) {
					break;
				}
				byte[] peerIdBuf = new byte[size];
				input.read(peerIdBuf, 0, peerIdBuf.length);
				String peerId = new String(peerIdBuf);

				size = input.readInt();
				if (corruptSize(size, "peerNameBuf")) {
					break;
				}
				byte[] peerNameBuf = new byte[size];
				input.read(peerNameBuf, 0, peerNameBuf.length);
				String peerName = new String(peerNameBuf);

				WifiPeer peer = getPeer(peerId);
				if (peer == null) {
					peer = addPeer(peerId, peerName);
					channel.identify(peer);
				}

				// Must be read before setNumConnectedPeers overwrites the stored count.
				boolean wasReady = peer.getNumConnectedPeers() == expectedPeers
						.size();

				int numOtherPeers = input.readInt();
				peer.setNumConnectedPeers(numOtherPeers);
				if (numOtherPeers == expectedPeers.size()) {
					if (!wasReady) {
						OriginJNIFunctions.originLocalPlayerChangedState(
								peer.id, peer.name,
								OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_CONNECTED);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
			}
			break;
		default:
			Log.e(TAG, "unknown api packet type: " + packetType);
			break;
		}
	}

	// a length field out of range marks the packet as corrupt, which ends the match
	private static boolean corruptSize(int size, String field) {
		// Accepts 0 to 1024 inclusive; -1 or 1025 ends the match and reports a matchmaking error.
		if (size >= 0 && size <= 1024) {
			return false;
		}
		Log.e(TAG, "error " + field + " buf size too big: " + size);
		OriginJNIFunctions
				.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
		OriginJNIFunctions
				.originOnMatchMakingError("Error: packet corrupted");
		return true;
	}

	/**
	 * The client's handshake carries its id, name and open channel count, which the owner compares
	 * with its expected peers.
	 */
	private void sendHandShakeToGroupOwner() {
		if (ownerChannel != null) {
			String thisId = WifiGroupManager.thisDeviceId;
			String thisName = WifiGroupManager.thisDeviceName;
			synchronized (ownerChannel) {
				if (ownerChannel.output != null) {
					try {
						byte[] idBytes = thisId.getBytes();
						byte[] nameBytes = thisName.getBytes();
						// For a 3-byte id and a 5-byte name the prefix is 4 + 12 + 3 + 5 + 4 = 28.
						int numBytes = 4 + 12 + idBytes.length + nameBytes.length;
						numBytes += 4;
						ownerChannel.output.writeInt(numBytes);
						ownerChannel.writeAndroidHeader();
						ownerChannel.output
								.writeInt(PACKET_CLIENT_TO_OWNER_HANDSHAKE);
						ownerChannel.output.writeInt(idBytes.length);
						ownerChannel.output.write(idBytes);
						ownerChannel.output.writeInt(nameBytes.length);
						ownerChannel.output.write(nameBytes);
						ownerChannel.output.writeInt(openChannels.size());
						ownerChannel.output.flush();
					} catch (IOException e) {
						Log.e(TAG, "error sending hand shake packet");
					}
				}
			}
		} else {
			Log.e(TAG,
					"error, trying to send packet to group owner, but ownerChannel is null");
		}
	}

	/**
	 * Sends to channels that are unidentified or whose peer has reported fewer channels than
	 * expected, so handshakes stop once a client reports a full count. The copy lets a failed send
	 * remove channels.
	 */
	private void sendHandShakeToClients() {
		int numOtherPeers = expectedPeers.size();
		// iterate over a copy: a failed send removes the channel
		for (WifiCommunicationChannel channel : new ArrayList<WifiCommunicationChannel>(openChannels)) {
			synchronized (channel) {
				if (!channel.identified()
						|| channel.getPeer().getNumConnectedPeers() < numOtherPeers) {
					String thisId = WifiGroupManager.thisDeviceId;
					String thisName = WifiGroupManager.thisDeviceName;
					try {
						byte[] idBytes = thisId.getBytes();
						byte[] nameBytes = thisName.getBytes();
						int numBytes = 4 + 12 + idBytes.length + nameBytes.length;
						numBytes += 4;
						channel.output.writeInt(numBytes);
						channel.writeAndroidHeader(); // this identifies this
														// packet to android
						channel.output
								.writeInt(PACKET_OWNER_TO_CLIENT_HANDSHAKE);
						channel.output.writeInt(idBytes.length);
						channel.output.write(idBytes);
						channel.output.writeInt(nameBytes.length);
						channel.output.write(nameBytes);
						channel.output.writeInt(0);
						channel.output.flush();
					} catch (IOException e) {
						Log.e(TAG, "error sending hand shake packet");
						// On the owner, a failed handshake drops that peer or bare channel, then
						// ends the match with an error.
						if (thisDeviceIsOwner) {
							WifiPeer peer = channel.getPeer();
							if (peer != null) {
								disconnectPeer(peer);
								OriginJNIFunctions
										.originLocalPlayerChangedState(peer.id,
												peer.name,
												OriginNativeActivity.LOCAL_MATCH_PLAYER_STATE_DISCONNECTED);
							} else {
								channel.disconnect();
								openChannels.remove(channel);
							}
							OriginJNIFunctions
									.originOnMatchEnd(OriginNativeActivity.END_MATCH_REASON_ERROR);
							OriginJNIFunctions
									.originOnMatchMakingError("Error: Failed to connect to host.");
						}
					}
				}
			}
		}
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 0x3C gives v = 60, hence
	 * digits 3 and C; a byte of -1 masks to 255, giving "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
