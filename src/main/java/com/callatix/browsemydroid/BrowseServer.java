package com.callatix.browsemydroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/** HTTP server that lets clients on the network browse, download, upload and delete files on the device. */
public final class BrowseServer {
	private ServerSocket serverSocket; //accepts client connections
	public static String serverPort="";	//port which will be used by server
	public static boolean videoEnabled; //serve video files with a video content type
	public static int stopRequested; //used to signal stop, acceptConnections() will stop accepting new connections
	Context context;
	boolean imagesEnabled;
	int timerSeconds;
	String currentDirectory; //folder the client is currently browsing
	public static int refreshRequested;	//if refreshRequested==1 then accessList.loadAddresses() before authenticating a client
	AccessList pristupi;	//accessList
	StringBuilder logBuffer;
	int authPending; //informs ClientHandler that authentication is pending,  if =1 ClientHandler waits for authentication

	public BrowseServer(Context c) {
		context = c;
		refreshRequested = 0;
		logBuffer = new StringBuilder(100);
		currentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		stopRequested=0;
	}

	/**
	 * Decodes an image scaled down by powers of two while both sides stay at least twice the required size.
	 * 	@param file - Image to scale
	 * */
	static Bitmap decodeScaledBitmap(File file)
	{
		Bitmap scaledImg=null;
		try
		{
			final int REQUIRED_SIZE=100;
			int scale = 1;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inDither=false;
			o.inInputShareable=true;
			try (FileInputStream bounds = new FileInputStream(file)) {
				BitmapFactory.decodeStream(bounds, null, o);
			}
			while(o.outWidth/scale/2>=REQUIRED_SIZE && o.outHeight/scale/2>=REQUIRED_SIZE)
			    scale*=2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream image = new FileInputStream(file)) {
				scaledImg=BitmapFactory.decodeStream(image, null, o2);
			}
		}
		catch(IOException e){}
		return scaledImg;
	}
	
	

        /**
	 *  checks if a file is an image file
	 * @param file filename to check
	 * */
	public static boolean isImageFile(String file){
		boolean isImage=false;
		ArrayList<String> ekstenzije = new ArrayList<String>();
		ekstenzije.add("jpg");
		ekstenzije.add("jpeg");
		ekstenzije.add("png");
		ekstenzije.add("bmp");
		ekstenzije.add("gif");
		for(int i=0;i<ekstenzije.size();i++){
			if(file.toLowerCase().endsWith(ekstenzije.get(i)))
				{
					isImage=true;
					break;
				}
		}
		return isImage;
	}
	/**
	 * Asks the user whether device ipAddress may access the device and waits up to 15 seconds for the answer.
	 * If access is granted, the address and its access level are added to pristupi.
	 * */
	final boolean askAuthorization(String ipAddress, DataOutputStream out, DataInputStream in)
	{
		authPending=1;//other clients wait until this request is processed
		//inform user that device ipAddress wants to access the device
		String promptText=ipAddress+" want to access your device";
		 NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    Notification notification = new Notification(R.drawable.ic_launcher, promptText, System.currentTimeMillis());
		    Intent notificationIntent = new Intent(context, UpitPristupa.class);
		    Bundle basket = new Bundle();
			basket.putString("ipAdresaUpita", ipAddress);
			notificationIntent.putExtras(basket);
		    notificationIntent.setAction(Intent.ACTION_MAIN);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    notification.flags|=Notification.FLAG_AUTO_CANCEL;
		    notification.setLatestEventInfo(context, "Browse my droid", promptText, contentIntent);
			mNotificationManager.notify(10001, notification);
			
			// broadcast asking the UI to show the access popup
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.callatix.browsemydroid");
			broadcastIntent.putExtra("popup", ipAddress);
			context.sendBroadcast(broadcastIntent);
		    int timeout=30;//15 seconds
			while(AccessList.state==44)	//wait 1/2 sec at a time, until timeout
			{
				timeout--;
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
				if (timeout==0) 
				{
					//remove the rest of the request from the input if authorisation timeout occured
					String line;
					while (true) {
						try {
							line=in.readLine();
						}catch (IOException ioe) {
							break;	//a broken connection has nothing more to remove
						}
						if (line==null || line.length()==0) {
							break;
						}
					}
					try {
						out.writeBytes(PageBuilder.httpHeader());
						out.writeBytes("Authorisation timeout!\r\n");
					} catch (IOException ioe) {}
					authPending=0;
					break;
				}
					
			}
			if (AccessList.state==1) {
				pristupi.ipAddresses.add(ipAddress+" "+AccessList.accessLevel);
			}
			if (AccessList.persistent==true) {
				//save this address into file
				pristupi.saveAddresses();
			}
		//unset AccessList.variables in order to take new request
		AccessList.accessLevel=0;
		AccessList.state=44;
		AccessList.persistent=false;
		authPending=0;
		
		return true;
	}//askAuthorization()
	/**
	 * 	reads a line from browser, max size is 8192 bytes; a '\r' before '\n' is dropped
	 * @param in DataInputStream for reading
	 * */
	static String readLine(DataInputStream in)
	{
		byte[] line = new byte[8192];
		int i;
		int bytesRead=0;
		int lineLength=8192;
		try{
			for(i = 0; i < lineLength; i++)
			{
				byte b = in.readByte();
				switch(b)
				{
				case '\n':
					if (i>0 && line[i-1]=='\r') {i=i-1;}
					bytesRead=i;
					i = lineLength; //done
					break;
				
				default:
					line[i] = b;
					break;
				}
			}
		}catch(Exception ioe){}
		
		String stringLine="";
		try {
			stringLine=new String(line,0,bytesRead,"UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return stringLine;
	}//readLine()
	/**
	 * 	recursively deletes all files in directory
	 * @param fileOrDirectory 
	 * */
	void deleteRecursively(File fileOrDirectory)
	{
		for ( File child : fileOrDirectory.listFiles())
		{
		    if (child.isDirectory())
		    {
		       deleteRecursively(child); 
		       child.delete();
		    }
		    else
		      {
		      child.delete();
		      }
		}
		fileOrDirectory.delete();
	}//deleteRecursively()
	
	/**
	 *  checks if a file is an video file
	 * @param file filename to check
	 * */
	public static boolean isVideoFile(String file){
		boolean isVideo=false;
		ArrayList<String> ekstenzije = new ArrayList<String>();
		ekstenzije.add("mpeg");
		ekstenzije.add("mpg");
		ekstenzije.add("mpeg-1");
		ekstenzije.add("mpeg-2");
		ekstenzije.add("avi");
		ekstenzije.add("mov");
		ekstenzije.add("qt");
		ekstenzije.add("wmv");
		ekstenzije.add("mp4");
		ekstenzije.add("3gp");
		ekstenzije.add("3gpp");
		ekstenzije.add("flv");
		for(int i=0;i<ekstenzije.size();i++){
			if(file.toLowerCase().endsWith(ekstenzije.get(i)))
				{
					isVideo=true;
					break;
				}
		}
		return isVideo;
	}//isVideoFile()
	
	
	
	
	public final void start2() {
	SharedPreferences postavke = context.getSharedPreferences("BrowseMyDroid",Context.MODE_PRIVATE);
	Integer port = postavke.getInt("port", 8080);
	Integer timer= postavke.getInt("timer", 120);
	imagesEnabled = postavke.getBoolean("images", true);
	videoEnabled= postavke.getBoolean("play", true);
	if (timer==0) {
		timer=-14;
	}else {Servis.timerSeconds=timer;}
    try {
        serverSocket = new ServerSocket(port);
        
        this.pristupi= new AccessList(context);
        serverPort=port.toString();
        timerSeconds=timer;
        Servis.timerSeconds=timer;
    } catch (Exception e) {
        Servis.timerSeconds=0;	//the port can't be had: the service stops as at the idle shutdown
    }
	}//start2()
	
	/**
	 * stops browseserver instance server on this object
	 * */
	public final void stopServer(){
		Integer port = Integer.parseInt(serverPort);
		stopRequested=1;
		try {
			Socket s = new Socket("127.0.0.1", port);
			s.close();
		}catch (IOException ioe) {
		}
	      try {
	          serverSocket.close();
	      } catch (Exception e) { }
	}//stopServer()
	
	public final void acceptConnections()
	{
		stopRequested=0;
		while(true)
		{
			Socket client = null;
		    if (stopRequested==1){break;}
			try {
	            client = serverSocket.accept();
	            ClientHandler ci = new ClientHandler(this, client);
				Thread t = new Thread(ci);
				t.start();
	        }
	        catch (Exception e) {	//also no serverSocket, when start2() failed
				break;
	        }
		}
		
	}//acceptConnections()
	
}// BrowseServer
