/*
 * Sends one hand-built PROPFIND request to a WebDAV server over a raw socket channel, then prints
 * the request and the full response. The constructor does all the work: it encodes the
 * user:password pair with Encrypt.base64Encode for Basic authentication, writes the request as
 * ISO-8859-1 and reads until the server closes the connection. main runs it once and exits.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Vector;

public class Test
{
	String host = "localhost",user="admin",password="password";;
	int port = 80;
	int timeout=2000;
    
	public Test(){
		String basicAuthentication = user+":"+password;
		try {
			basicAuthentication = Encrypt.base64Encode(basicAuthentication.getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String headerResult = null;
		try {
            InetSocketAddress remote = new InetSocketAddress(host, port);
            SocketChannel sc = SocketChannel.open();
            sc.socket();
            sc.connect(new InetSocketAddress(host,port));
            Charset charset = Charset.forName("ISO-8859-1");
            StringBuffer sb = new StringBuffer();
            ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
            String method = "PROPFIND";
            sb.delete(0,sb.length());
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
                    + "<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n"
                    + "\r\n";
            // The request line carries one space after the method name.
            sb.append(method+" /uploads HTTP/1.1"+"\r\n");
            sb.append("Content-Type: text/xml"+"\r\n");
            // Content-Length counts characters, which equals the byte count here only because the
            // body is plain ASCII sent as ISO-8859-1, one byte per character.
            sb.append("Content-Length: "+body.length()+"\r\n");
            sb.append("Connection: close"+"\r\n");
            sb.append("Authorization: Basic "+basicAuthentication+"\r\n");
            sb.append("Host: "+host+"\r\n");
            sb.append("Depth: 1"+"\r\n");
            sb.append("\r\n");
            sb.append(body);
            
            String out = sb.toString();
            int len = 0;
            sc.write(charset.encode(CharBuffer.wrap(out)));
            System.out.println(out);
            String rHeader = null;
            sb.delete(0,sb.length());
            // Only the count from this first read is printed. Its bytes stay in the buffer and are
            // decoded together with the next read.
            System.err.println(sc.read(buffer));
            // Reading continues until the server closes the stream, as the request asks with
            // Connection: close.
            while (true)
            {
                    len = sc.read(buffer);
                    if(len == -1) break;
                    System.err.println(buffer);
                    // flip exposes the bytes read so far for decoding, and compact keeps any
                    // undecoded remainder so the next read appends after it.
                    buffer.flip();
                    sb.append(charset.decode(buffer));
                    buffer.compact();
            }
            rHeader = sb.toString();
            System.err.println(rHeader);
            sc.finishConnect();
            sc.close();
            Vector list = new Vector();
    } catch (Exception e) {
            e.printStackTrace();
    }
	}

	public static void main(String[] args){
		System.getProperties().put("http.keepAlive", "true");
		new Test();
		System.exit(0);
	}
	
	/**
	 * Returns the second space-separated token of a status line. For example, "HTTP/1.1 207
	 * Multi-Status" trims to "207 Multi-Status" and yields "207". Input with no space at either
	 * step throws StringIndexOutOfBoundsException.
	 */
	private String headerResult(String header){
		header = header.substring(header.indexOf(" ")).trim();
		header = header.substring(0,header.indexOf(" "));
		return header;
	}
}
