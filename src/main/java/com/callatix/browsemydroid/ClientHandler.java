/*
 * Serves one accepted connection on its own thread. It first waits while another handler's
 * authorization prompt is pending, then looks up the client's access level, asking the user if the
 * address is unknown. Next it reads the request line: GET requests list directories, send files,
 * thumbnails or bundled assets, or create and delete items chosen by markers in the path, while
 * POST requests save a multipart upload into the server's current directory. Handlers share the
 * BrowseServer fields (log buffer, currentDirectory, authPending) and reset the static
 * Servis.timerSeconds, so any activity restarts the idle countdown.
 */
package com.callatix.browsemydroid;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Date;

/**
 * acceptConnections creates one instance per accepted socket and runs it on a new thread; all
 * instances share the same server object.
 */
final class ClientHandler implements Runnable {
		private Socket socket;
		final BrowseServer server;
		ClientHandler (BrowseServer server, Socket client) {
			this.server = server;
			socket=client;
		}
		
		/** Prepends action to the log and broadcasts the whole log under the extra key. */
		private static void sendAction(BrowseServer SERV, String extra, String action)
	{
		// The newest action goes first; this method only ever adds to the buffer, so each
		// broadcast carries the whole history.
		SERV.logBuffer.insert(0, action+"<br/><br/>");
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callatix.browsemydroid");
		// The full log, not just the new action, is sent under the given key; every caller here
		// passes "akcija".
		broadcastIntent.putExtra(extra, SERV.logBuffer.toString());
		SERV.context.sendBroadcast(broadcastIntent);
	}//sendAction()
		
		/** Extracts the IP address from a remote socket address string. */
		private static String trimRemoteAddress(String remoteSocket)
	{
		String[] parts;
		parts=remoteSocket.split("/");
		if (parts.length > 1) {
			remoteSocket=parts[(parts.length-1)];
		}
		parts=remoteSocket.split(":");
		if (parts.length > 1 ) {
			remoteSocket=parts[0];
		}
		return remoteSocket;
	}//trimRemoteAddress()
		
		/**	Writes a thumbnail of an image or video as PNG to the socket.
		 * 	@param file	file whose thumbnail is written, a "--mini" suffix is removed
		 * 	@param out	opened socket to enable writing thru it	 */
		private static void writeThumbnail(BrowseServer server, File file, DataOutputStream out)
		{
				try {
					// The "--mini" suffix marks a thumbnail request; removing it gives the real
					// path used for the media store lookup and the fallback decode.
					String fileName=file.getAbsolutePath().replace("--mini", "");
					File picture= new File(fileName);
					ContentResolver contentR = server.context.getContentResolver();
					Uri contentUri;
					Cursor cursor;
					Bitmap btm=null;
					boolean isImage=false;
					// Any name not recognized as an image is looked up in the video table.
					if (BrowseServer.isImageFile(picture.getName())==true) {
						contentUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						isImage=true;
					}else {
						contentUri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					}
					// Only the _ID column is fetched, for the row whose DATA column equals the
					// full path; the thumbnail APIs take that id.
					cursor=contentR.query(contentUri, new String[] { MediaStore.Files.FileColumns._ID   }, MediaStore.Files.FileColumns.DATA+ "=?", new String[] { fileName }, null);
					if(cursor != null && cursor.moveToFirst())
					{
						int fileID=cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
						if (isImage==true) {
							btm= MediaStore.Images.Thumbnails.getThumbnail(contentR, fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						}else {
							btm= MediaStore.Video.Thumbnails.getThumbnail(contentR, fileID, MediaStore.Video.Thumbnails.MICRO_KIND, null);
						}
						cursor.close();
					}else {
						// A file the media store does not know is decoded directly at reduced
						// size. If no bitmap results, compress below throws, the catch swallows
						// it, and the client gets no reply.
						btm=BrowseServer.decodeScaledBitmap(picture);
						if (cursor != null) {cursor.close();}
					}
					// Serving a thumbnail counts as activity: the countdown goes back to the
					// configured seconds, or to -14 (no timer) when none is configured.
					if (server.timerSeconds>0) {
						Servis.timerSeconds=server.timerSeconds;
					}else {
						Servis.timerSeconds=-14;
					}
	    		// The PNG is built fully in memory before the header is written, so a failure
	    		// leaves the response empty rather than half-sent.
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    		btm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    		out.writeBytes(PageBuilder.httpHeader());
	    		out.write(baos.toByteArray());
				}catch (Exception e){}
		}//writeThumbnail()
		
		/**
		 * Writes the callatixStyle.css asset to the socket.
		 */
		private static void writeStylesheet(BrowseServer server, DataOutputStream out)
		{
			// The header is written only after the asset opens, so a missing asset produces no
			// output at all.
			try (InputStream callatixStyle = server.context.getAssets().open("callatixStyle.css")) {
				out.writeBytes(PageBuilder.httpHeader());
				byte[] buffer = new byte[512];
				int n=1;
				do {
					n=callatixStyle.read(buffer);
					if(n == -1){break;}
					out.write(buffer,0,n);
				}while(n!=-1);
			}
			catch(Exception e){
				// Failures are ignored; run() still closes the stream and socket afterwards.
				e.getMessage();
			}
		}//writeStylesheet()
		
		/**
		 * Streams the power.png asset in 4096-byte chunks after a header, following the same
		 * pattern as writeStylesheet.
		 */
		private static void writePowerImage(BrowseServer server, DataOutputStream out)
		{
			try (InputStream powerImage = server.context.getAssets().open("power.png")) {
				out.writeBytes(PageBuilder.httpHeader());
				byte[] buffer = new byte[512*8];
				int n=1;
				do {
					n=powerImage.read(buffer);
					if(n == -1){break;}
					out.write(buffer,0,n);	//	writing an image
				}while(n!=-1);
			}
			catch(Exception e){
				e.getMessage();
			}
		}//writePowerImage()
		/**
		 *	writes proper HTTP header and a file stored on a disk, including fileheader
		 *  with a specified fileName and mimetype. */
		private static void writeFileResponse(BrowseServer SERV, File file, DataOutputStream out)
	{
			try {
		String fileName=file.getName();
		String responseLegend = "HTTP/1.1 200 OK";
		String mimeType ="";
		String contentDisposition="";
		
		// Order matters: videos match first, and only when videoEnabled is set. Otherwise a name
		// like "clip.mp4" matches none of the later tests and is sent as an attachment.
		if (BrowseServer.videoEnabled==true && BrowseServer.isVideoFile(fileName)==true) {
			String[] dijelovi= fileName.split("\\.");
			 // The subtype is the text after the last dot, with its case kept: "clip.MP4" gives
			 // "video/MP4".
			 mimeType = "video/"+dijelovi[(dijelovi.length - 1)];
		} else if(BrowseServer.isImageFile(fileName)==true){
			String[] dijelovi= fileName.split("\\.");
			 mimeType = "image/"+dijelovi[(dijelovi.length - 1)];
		}
		else if(fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".html")){
			mimeType = "text/html; charset=UTF-8";
		}
		else if(fileName.toLowerCase().endsWith(".css"))
		{
			mimeType = "text/css";
		}
		else//other formats
		{
				mimeType = "octet/stream";
				// Unknown types get a Content-Disposition header so the browser saves the file
				// under its own name; the value already ends in CRLF so it can be spliced into the
				// header block.
				contentDisposition="Content-Disposition: attachment; filename=\""+fileName+"\"\r\n";
		}
		Long velicina=file.length();
		// Content-Length comes from the file size taken before streaming. The blank line (double
		// CRLF) ends the header block.
		String sendMsg=responseLegend+"\r\nContent-Type: "+mimeType+"\r\n"+contentDisposition+"Content-Length: "+velicina+"\r\nDate: "+new Date()+"\r\nServer: CallatixServer 1.0\r\n\r\n";
		out.writeBytes(sendMsg);
		
		int n=1;
		
		// Each 8192-byte chunk resets the idle countdown, so a long download does not let the
		// service stop mid-transfer. The loop also ends once stopRequested is set, which leaves
		// the body shorter than Content-Length.
		try (FileInputStream fileIn = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			do {
				n=fileIn.read(buffer);
				if(n <= 0){break;}
				if(SERV.timerSeconds>0) {Servis.timerSeconds = SERV.timerSeconds;}
				else {Servis.timerSeconds=-14;}
				out.write(buffer,0,n);
			}while(n!=0 && BrowseServer.stopRequested!=1);
		}
		}catch (IOException ioe) {}
	}//writeFileResponse()
		
		@Override
		public final void run() {
			DataOutputStream out = null;
			DataInputStream in;
			PageBuilder pagewriter = new PageBuilder();//to write the page
			try{
				// A connection accepted during shutdown is closed unread. This includes the
				// loopback connection stopServer opens to unblock accept().
				if (BrowseServer.stopRequested==1) {
					socket.close();
				}else{
				if(server.timerSeconds>0) {Servis.timerSeconds = server.timerSeconds;}
				else {Servis.timerSeconds=-14;}
				out = new ResponseWriter(this, socket.getOutputStream());
				InputStream stream = socket.getInputStream();
				in = new DataInputStream(stream);
				int access;
				String clientIP = trimRemoteAddress(socket.getRemoteSocketAddress().toString());
				
				// Polls once a second while another handler's askAuthorization is pending, so the
				// user sees only one access prompt at a time.
				while(server.authPending==1) {
					Thread.sleep(1000);
					}	// as not more than one device can be asked for permission at time
				// The UI sets this flag after changing the stored list; reloading before the
				// lookup makes the change apply to this client.
				if (BrowseServer.refreshRequested==1) {	//if refreshRequested flag set from UI than load addresses again
						server.pristupi.loadAddresses();
						BrowseServer.refreshRequested=0;
				}
				//a new client has to be authorized first
				if (server.pristupi.hasAddress(clientIP)) {
					// In this handler, a level of 0 blocks downloads, any non-zero level allows
					// them, and only 2 allows creating, deleting and uploading. Directory pages
					// are served at every level, and the level is passed to PageBuilder.
					access=server.pristupi.getAccessLevel(clientIP);
				}else{
					// This blocks until the user answers or about 15 seconds pass. A granted
					// address is added to pristupi, so the level is read back from the list.
					server.askAuthorization(clientIP, out, in);
					access=server.pristupi.getAccessLevel(clientIP);
				}
				// A null line at end of stream makes startsWith throw; the catch at the bottom
				// then closes the socket without a reply.
				String requestLine = in.readLine();	//reads only to the end of first line, which has main request - GET or POST
				String input;
				// Collects the header lines; only the POST branch scans them, for the multipart
				// boundary.
				StringBuilder builder=new StringBuilder(100);
				if(requestLine.startsWith("GET")==true) 
				{
					do{
						input = in.readLine();	//reads only to the end of headers
						builder.append(input+"\n");
					}while(input!=null && input.length()!=0);
					// Example: "GET /sdcard/DCIM HTTP/1.1" loses "GET " (4 chars) and " HTTP/1.1"
					// (9 chars), giving "/sdcard/DCIM". Decoding then turns "%20" and "+" into
					// spaces.
					input=requestLine.substring(4,(requestLine.length()-9));//trimmes url from beginnings
					input=input.trim();
					input=URLDecoder.decode(input, "UTF-8");
					File requestedFile = new File(input);
					// && binds tighter than ||, so this reads as (exists and not "/") or (name
					// ends with "--mini"). Thumbnail requests therefore enter here even though no
					// "--mini" file exists.
					if(requestedFile.exists()==true && input.equals("/")!=true || requestedFile.getName().endsWith("--mini")==true)
					{
						if(requestedFile.isDirectory()==true)
						{
							sendAction(server,"akcija", "<font color ='green'>"+clientIP+" is browsing \n"+input+"</font>");
							// The page is written through a buffered writer that is never closed,
							// so the flush is what actually sends it.
							BufferedWriter out1 = new BufferedWriter(new OutputStreamWriter(out));
							out1.write(PageBuilder.httpHeader());
							out1.write(pagewriter.navigationHead(requestedFile.getAbsolutePath(),access));
							out1.write(pagewriter.directoryListing(input, access, server.imagesEnabled));
							out1.write(PageBuilder.accessFormHtml(access));
							out1.flush();
							// Stored on the shared server, so later folder-creation and upload
							// requests from any client target the directory browsed last.
							server.currentDirectory=requestedFile.getAbsolutePath();
						}
						else if (access!=0) {
							// With thumbnails disabled, a "--mini" path goes to writeFileResponse
							// as an ordinary file name.
							if (server.imagesEnabled==true && requestedFile.getAbsolutePath().endsWith("--mini")==true) 
							{
								requestedFile = new File(requestedFile.getAbsolutePath().replace("--mini", ""));
								writeThumbnail(server, requestedFile, out);
							}
							else
							{
								writeFileResponse(server, requestedFile,out);
								sendAction(server, "akcija", "<font color ='blue'>"+clientIP+" is downloading\n"+input+"</font>");
							}
						}
						
					}else {
						// Example: "/sdcard/oldDELETEFOLDER" must not exist as a path; removing
						// the 12-character suffix gives "/sdcard/old". The contains checks stop
						// paths carrying the create or delete-file markers from being taken as a
						// folder delete.
						if(input.endsWith("DELETEFOLDER")==true && input.contains("novifolder")==false && input.contains("obrisifajl")==false)
						{
							File folderZaBrisanje = new File(input);
							if (folderZaBrisanje.exists()!=true && access==2)
							{
								folderZaBrisanje = new File(input.substring(0, (input.length() - "DELETEFOLDER".length())));
								sendAction(server,"akcija", "<font color='red'>"+clientIP+" is deleting WHOLE FOLDER \n"+folderZaBrisanje.getAbsolutePath()+"</font>");
								// If the folder does not exist, listFiles returns null and the
								// loop throws, so the socket is closed without a redirect.
								server.deleteRecursively(folderZaBrisanje);
								out.writeBytes(PageBuilder.httpHeader());
								out.writeBytes(PageBuilder.redirectPage(folderZaBrisanje.getParent()));
							}
						}
						else 
							{
							if(input.contains("callatixStyle.css"))
							{
								writeStylesheet(server, out);
							}else {
								// The marker is tested on the raw request line, but the name is
								// taken from the decoded path. Example: with currentDirectory
								// "/sdcard" and input "/novifolderPhotos", the folder is
								// "/sdcard//Photos", which File normalizes to "/sdcard/Photos". An
								// existing folder gets no reply.
								if (requestLine.contains("novifolder")) {
									if (access==2) {
										String payload=input.replace("novifolder", "");
										File novaFascikla = new File(server.currentDirectory+"/"+payload);
										if (novaFascikla.exists()!=true){
											novaFascikla.mkdir();
											sendAction(server,"akcija",
													"<font color = 'white'>"+clientIP+" is creating folder "+novaFascikla.getName()+" in<br/>"+novaFascikla.getParent()+"</font>");
											// When the parent seems missing, the path's
											// default-charset bytes are reread as ISO-8859-1; only
											// the redirect target uses the result.
											if (new File(novaFascikla.getParent()).exists()!=true) {novaFascikla=new File(new String(novaFascikla.getAbsolutePath().getBytes(),"ISO-8859-1"));}
											out.writeBytes(PageBuilder.httpHeader());
											out.writeBytes(PageBuilder.redirectPage(novaFascikla.getParent()));
										}
									}
								}else {
									if (input.contains("power.png")) {
										writePowerImage(server,out);
									} else{
										if(requestLine.contains("obrisifajl"))
										{
											if (access==2) {
												String path=input.replace("obrisifajl", "");
												
												// The path was already decoded once, so this second
												// decode also turns any remaining %XX sequences or
												// "+" in the name into characters.
												path=URLDecoder.decode(path, "UTF-8");
												File target =new File(path);
												sendAction(server,"akcija","<font color='red'>"+clientIP+" is deleting \n"+target.getAbsolutePath()+"</font>");
												// If the decoded path is not found, a second try
												// rereads its bytes as ISO-8859-1.
												if (target.exists()!=true){
													target=new File(new String(target.getAbsolutePath().getBytes(),"ISO-8859-1"));
												}
												if (target.isDirectory()==false) {
													target.delete();
													sendAction(server,"akcija","<font color='red'>"+clientIP+" is deleting \n"+path+",</font>");
													out.writeBytes(PageBuilder.httpHeader());
													out.writeBytes(PageBuilder.redirectPage(target.getParent()));
												}
												// File.delete removes only empty directories; a
												// non-empty one stays, but the client is still
												// redirected to its parent.
												if (target.isDirectory()==true) {
													target.delete();
													if (!new File(target.getParent()).exists()) {
														target=new File(new String(target.getAbsolutePath().getBytes(),"ISO-8859-1"));
													}
													out.writeBytes(PageBuilder.httpHeader());
													out.writeBytes(PageBuilder.redirectPage(target.getParent()));
												}
											}//if access==2
										}else{
											// "/" fails the existence test at the top by design
											// and lands here. External storage is listed at every
											// access level; only the log line distinguishes denied
											// clients.
											if (input.equals("/")) {
												String logMessage="<font color='white'>Denied access to "+clientIP+"</font>";
												if (access!=0) {
													logMessage="<font color='green'>"+clientIP+" is browsing \n"+(Environment.getExternalStorageDirectory().getAbsolutePath())+"</font>";
												}
												sendAction(server,"akcija",logMessage);								
												out.writeBytes(PageBuilder.httpHeader());
												out.writeBytes(pagewriter.navigationHead((Environment.getExternalStorageDirectory().getAbsolutePath()),access));
												out.writeBytes(pagewriter.directoryListing((Environment.getExternalStorageDirectory().getAbsolutePath()), access,server.imagesEnabled));
												out.writeBytes(PageBuilder.accessFormHtml(access));
												server.currentDirectory= (Environment.getExternalStorageDirectory().getAbsolutePath());
											}//if LINK EQUALS / - main browse page from external storage
										}
									}
								}
							}
						}
					}
	
				}//if input starts with GET
				// Header lines here are read with BrowseServer.readLine, which decodes UTF-8,
				// drops the trailing CR and returns "" instead of null at end of stream.
				if (requestLine.startsWith("POST")==true) {
					String fileName="";
					int previousLength=0;
					String line;
					out.flush();
					do{
						input = BrowseServer.readLine(in);//reads only to the end of the line!!
						builder.append(input+"\n");
					}while(input!=null && input.length()!=0);
					// Example: "Content-Type: multipart/form-data; boundary=----X" yields boundary
					// "----X". Without such a header, boundary stays empty and the next loop stops
					// at the first line containing "--".
					String[] rows=builder.toString().split("\n");
					String boundary="";
					for(int i=0;i<rows.length;i++)
					{
					   line=rows[i];
					   if(line.indexOf("multipart/form-data")!=-1)
					   {
						   boundary=line.split("boundary=")[1];
					   }
					}// finds the multipart boundary in the headers
					do {
						line=BrowseServer.readLine(in);
					}while(line.indexOf("--"+boundary)==-1);
					// This is the part's Content-Disposition line. For filename="photo.jpg", the
					// quotes are removed and the last component after the platform separator is
					// kept, giving "photo.jpg".
					line= BrowseServer.readLine(in);
					String[] dispositionParts = line.split("filename=");
				    line = dispositionParts[1].replaceAll("\"", "");//removes all instances of quotation
					String[] pathParts=line.split("\\"+System.getProperty("file.separator"));
					fileName=pathParts[(pathParts.length-1)];
					
					// Skips the remaining part headers up to the blank line; the file bytes start
					// right after it.
					do {
					line=in.readLine();
					}while(line.equals("")!=true);
					
					// For other levels the body is not read, but the redirect below is still sent.
					if (access==2) {	//only clients with full access may save a file
							File savedFile=new File(server.currentDirectory+System.getProperty("file.separator")+fileName);
							FileOutputStream fileOut=new FileOutputStream(savedFile);
							sendAction(server,"akcija", "<font color='yellow'>"+clientIP+" is uploading\n"+fileName+"\nto  "+server.currentDirectory+"</font>");
							int nextLength=0;
							byte[] nextChunk = new byte[8192];
						    byte[] previousChunk = new byte[8192];
							boolean filePostedOK=false;
						    // Example: a 1000-byte first read that holds the closing delimiter for
						    // boundary "XYZ" ("\r\n--XYZ--\r\n", 11 bytes) writes 989 bytes and
						    // ends the upload. The text form is used only to search for the
						    // delimiter; all lengths are in bytes.
						    previousLength=in.read(previousChunk,0,8192);//only first packet
						    String previousText=new String(previousChunk,0,previousLength);
							if (previousLength<8192) {
								if (previousText.contains("\r\n--"+boundary+"--\r\n")) {
									filePostedOK=true;
									fileOut.write(previousChunk,0,(previousLength-("\r\n--"+boundary+"--\r\n").getBytes().length));
								}
							}
							// the previous chunk is written only once the next one shows it holds no part of the closing boundary
							while (filePostedOK!=true) {
								if (server.timerSeconds>0) {Servis.timerSeconds = server.timerSeconds;}
								else {Servis.timerSeconds=-14;}
								nextLength=in.read(nextChunk,0,8192);
								String testString=previousText+new String(nextChunk,0,nextLength);
								
								if (testString.contains("\r\n--"+boundary+"--\r\n")) {
										// A next chunk shorter than the delimiter means the
										// delimiter began in the previous chunk. Example: with an
										// 11-byte delimiter, previous 8192 and next 4, only 8185
										// bytes of previous are written.
										if (nextLength<("\r\n--"+boundary+"--\r\n").getBytes().length) {
											previousLength=nextLength+previousLength-("\r\n--"+boundary+"--\r\n").getBytes().length;
											fileOut.write(previousChunk,0,previousLength);
										}else{
											// Otherwise the delimiter lies wholly in the next
											// chunk: previous is written in full, then next minus
											// 11 bytes (489 of a 500-byte chunk).
											fileOut.write(previousChunk,0,previousLength);
											fileOut.write(nextChunk,0,nextLength-("\r\n--"+boundary+"--\r\n").getBytes().length);
										}
										filePostedOK=true;	//success
								}else {
									fileOut.write(previousChunk,0,previousLength);
									// The clone is needed because the next read overwrites
									// nextChunk in place.
									previousChunk=nextChunk.clone();
									previousLength=nextLength;
									previousText=new String(previousChunk,0,nextLength);
								}
								if (nextLength<=0 || filePostedOK==true || BrowseServer.stopRequested==1) 
								{
									break;
								}
							}
							fileOut.close();
					}//if access is TWO
							// The redirect is sent at every access level, pointing at the shared
							// current directory.
							out.writeBytes(PageBuilder.httpHeader());
							out.writeBytes(PageBuilder.redirectPage(server.currentDirectory));
				}//STATE POST
					out.close();
					socket.close();
					socket=null;
					System.gc();
				}
			}
			catch (Exception e) {
				// Any exception, including a null request line or a malformed upload, ends the
				// connection with no response.
				try {
				socket.close();
			} catch (IOException e1) {}
			}//catch
		}// run()
	}// ClientHandler
