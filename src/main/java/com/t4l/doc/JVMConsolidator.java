package com.t4l.doc;

import com.t4l.error.ErrorManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Keeps one JVM per application and user. The first JVM listens on a loopback port that it
 * writes into a file in the temporary folder; a later JVM hands its arguments to that port and
 * is told to shut down. The first JVM passes the arguments to the application class's
 * constructor that takes a String[], which forwards them to the running instance.
 */
public class JVMConsolidator
{
	private static final String HEADER = "JVMConsolidator";
	private static final int TIMEOUT = 5000;

	private static ServerSocket server;

	/**
	 * @param c the application class; it needs a public constructor that takes a String[].
	 * @param args the arguments of this JVM's main method.
	 * @return true if this JVM runs the application, false if the arguments were handed to an
	 * existing JVM and this one should stop.
	 */
	public static synchronized boolean initialize(Class c, String[] args)
	{
		// This JVM already listens, so a second call changes nothing.
		if (server != null)
			return true;
		File portFile = getPortFile(c);
		try
		{
			RandomAccessFile raf = new RandomAccessFile(portFile, "rw");
			try
			{
				FileChannel channel = raf.getChannel();
				// Only one JVM at a time reads the port, hands over or writes its own port, so
				// JVMs starting together cannot both become the first.
				FileLock lock = channel.lock();
				try
				{
					int port = -1;
					// A new file, shorter than 4 bytes, means no JVM has registered yet.
					if (raf.length() >= 4)
					{
						raf.seek(0);
						port = raf.readInt();
					}
					// If the old JVM does not answer, this one takes over and overwrites the port.
					if (port > 0 && handOver(port, c, args))
						return false;

					// Port 0 lets the system pick a free port. Binding to loopback keeps other
					// machines from connecting.
					server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
					// Truncated so that only the 4-byte port stays in the file.
					raf.setLength(0);
					raf.seek(0);
					raf.writeInt(server.getLocalPort());
				}
				finally
				{
					lock.release();
				}
			}
			finally
			{
				raf.close();
			}
		}
		catch (IOException e)
		{
			// Without the port file or the socket every JVM runs on its own.
			ErrorManager.println(e);
			return true;
		}
		Thread listener = new Thread(new Listener(server, c), "JVMConsolidator " + c.getName());
		// As a daemon, the listener does not keep the JVM running after the application ends.
		listener.setDaemon(true);
		listener.start();
		return true;
	}

	private static File getPortFile(Class c)
	{
		// Characters outside the set become "_", so "a b" gives "a_b" in the file name.
		String user = System.getProperty("user.name", "user").replaceAll("[^A-Za-z0-9_-]", "_");
		return new File(System.getProperty("java.io.tmpdir"), c.getName() + "." + user + ".jvm");
	}

	/**
	 * Sends the arguments to the JVM listening on <code>port</code>. Paths of existing files are
	 * made absolute, since the other JVM has another working directory.
	 * @return true if that JVM took them.
	 */
	private static boolean handOver(int port, Class c, String[] args)
	{
		try
		{
			Socket socket = new Socket();
			try
			{
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// The message is the header, the class name, the count and each argument with
				// writeUTF. A single boolean comes back.
				out.writeUTF(HEADER);
				out.writeUTF(c.getName());
				int count = args == null ? 0 : args.length;
				out.writeInt(count);
				for (int a = 0; a < count; a++)
				{
					// writeUTF cannot send null, so a null argument is sent as "".
					String arg = args[a] == null ? "" : args[a];
					File file = new File(arg);
					out.writeUTF(arg.length() > 0 && file.exists() ? file.getAbsolutePath() : arg);
				}
				out.flush();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// False means the listener rejected the header or the class name, so this JVM does
				// not stop.
				return in.readBoolean();
			}
			finally
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			// Nobody listens there any more: this JVM becomes the one.
			return false;
		}
	}

	static class Listener implements Runnable
	{
		final ServerSocket serverSocket;
		final Class c;

		Listener(ServerSocket serverSocket, Class c)
		{
			this.serverSocket = serverSocket;
			this.c = c;
		}

		public void run()
		{
			while (!serverSocket.isClosed())
			{
				try
				{
					Socket socket = serverSocket.accept();
					try
					{
						socket.setSoTimeout(TIMEOUT);
						DataInputStream in = new DataInputStream(socket.getInputStream());
						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						// A mismatch gets false; the finally block still closes the socket.
						if (!HEADER.equals(in.readUTF()) || !c.getName().equals(in.readUTF()))
						{
							out.writeBoolean(false);
							out.flush();
							continue;
						}
						int count = in.readInt();
						final String[] args = new String[count];
						for (int a = 0; a < count; a++)
							args[a] = in.readUTF();
						// The answer is sent before the hand-over starts, so the sender does not
						// wait on the constructor.
						out.writeBoolean(true);
						out.flush();
						// The constructor waits on the event thread, so it runs on a thread of its own.
						Thread t = new Thread("JVMConsolidator hand-over")
						{
							public void run()
							{
								hand(c, args);
							}
						};
						t.start();
					}
					finally
					{
						socket.close();
					}
				}
				catch (IOException e)
				{
					// Closing the server socket makes accept throw; that is not reported.
					if (!serverSocket.isClosed())
						ErrorManager.println(e);
				}
			}
		}
	}

	static void hand(Class c, String[] args)
	{
		try
		{
			Constructor constructor = c.getConstructor(new Class[] { String[].class });
			// Every hand-over constructs a new instance of the class.
			constructor.newInstance(new Object[] { args });
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}
}
