package com.t4l.io.location.ftp;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPLocationInfo {

	
	private final String host;
	private final String user;
	private final String pass;
	FTPClient ftp;
	
	public FTPLocationInfo(String host, String user, String pass){
		this.host = host;
		this.user = user;
		this.pass = pass;
	}
	    
	/**
	 * Returns null until connect has been called.
	 */
	public FTPClient getClient(){
		return ftp;
	}
	/**
	 * Throws Exception carrying the server's reply text when connecting or logging in isn't a
	 * positive completion.
	 */
	public boolean connect() throws SocketException, IOException, Exception {

		// Seta o PrintCommandListener
		ftp = new FTPClient();
		ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));

		ftp.connect(host);

		// Verifica a resposta do servidor após a conexão.
		int reply = ftp.getReplyCode();
		String replyString = ftp.getReplyString();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new Exception(replyString);
		}

		// Realiza a autenticação.
		ftp.login(user, pass);

		// Verificar a resposta após a autenticação.
		reply = ftp.getReplyCode();
		replyString = ftp.getReplyString();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new Exception(replyString);
		}

		ftp.enterLocalPassiveMode();

		// Tenta listar os arquivos em modo PASSIVO; se falhar,
		// passa para o modo ATIVO.
		try {
			ftp.listFiles();
			reply = ftp.getReplyCode();
			// A 500 reply to a passive listing, or any exception, switches to active mode.
			if (reply == 500) {
				ftp.enterLocalActiveMode();
			}

		} catch (Exception e) {
			ftp.enterLocalActiveMode();
		}

		// Every session starts at the root directory.
		ftp.changeWorkingDirectory("/");
		
		return true;
	}
	
	public void quit(){
		try {
			ftp.quit();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
