/*
 * Displays one pinboard item, passed as the Serializable "selectedItem" extra, with its title,
 * optional preview image, and summary text or HTML details. It then acts on the file type, chosen
 * by matching the lowercased item name's ending against resource string arrays. Video plays inline
 * in a VideoView. Audio goes through a MediaPlayer that this activity also serves to the
 * MediaController, and playback starts in onPrepared. Images open ImageViewer, and documents open
 * through an ACTION_VIEW intent, either from the local data folder or after DownloadFileTask
 * fetches them. Webloc items are fetched as property lists and their "URL" value is opened.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class PinboardItemViewActivity  extends Activity implements
        MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	
	/**
	 * Application object read for the beacon list, the offline mode flag, the data folder and the
	 * file-type helpers.
	 */
	private ApplicationGlobals appglobals;
	private final String TAG = "PinboardItemViewAct";
	private ElockerItem selectedPinboardItem;
	/**
	 * Last started download; each new click replaces the reference with a fresh task.
	 */
	private DownloadFileTask mDownloadFileTask = null;
	/**
	 * Created only for audio items; onStop releases it and sets it back to null, after which start
	 * and pause do nothing.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Shared by the video and audio paths and created on first need, so whichever runs first makes
	 * it.
	 */
	private MediaController mediaController;
	/**
	 * Built during field initialisation on the thread that creates the activity; onPrepared posts
	 * the controller display through it.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		new LanguageHandler().setAppLanguage(this);
		
		appglobals = (ApplicationGlobals)getApplication();
		
		// A null beacon list sends the user to the splash screen.
		if(appglobals.siteBeaconList == null)
		{							
			Intent intent = new Intent(this, VideoSplashActivity.class);
	        startActivity(intent);
	        finish();
	        // finish() does not stop onCreate, so the return keeps the rest of setup from running
	        // without the extras or globals it needs.
	        return;
		}
		
		Bundle extras = getIntent().getExtras();
		// The extras bundle is read without a null check, so the starting intent must carry the
		// item under "selectedItem".
		selectedPinboardItem = (ElockerItem)extras.getSerializable("selectedItem");
		
		//Set main layout
		setContentView(R.layout.pinboard_item_view);
		
		// The header thumbnail, expand icon, summary and caption start hidden and are only
		// revealed below when the item has data for them.
		RelativeLayout layoutThumbnail = (RelativeLayout) findViewById(R.id.layoutThumbnail);
		ImageView imgHeaderThumb = (ImageView) findViewById(R.id.imgHeaderThumb);
		imgHeaderThumb.setVisibility(View.GONE); 
		ImageView imageExpand = (ImageView) findViewById(R.id.imageExpand);
		imageExpand.setVisibility(View.GONE);
		RelativeLayout layoutImagePreview = (RelativeLayout) findViewById(R.id.layoutImagePreview);
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		final TextView txtSummary = (TextView) findViewById(R.id.txtSummary);
		txtSummary.setVisibility(View.GONE);
		final WebView webViewCaption = (WebView) findViewById(R.id.webViewCaption);	
		webViewCaption.setVisibility(View.GONE);
		ImageView imgPreview = (ImageView) findViewById(R.id.imgPreview);
		final TextView txtItemType = (TextView) findViewById(R.id.txtItemType);
		final ImageView imgItemTypeThumb = (ImageView) findViewById(R.id.imgItemTypeThumb);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);

		
		//Update the title
		txtTitle.setText(selectedPinboardItem.getName());
		
		//Thumbnail
		if(!selectedPinboardItem.getPreviewUrl().isEmpty())
		{
			// In offline mode the preview comes from the locally stored copy instead of the remote
			// preview URL.
			if(appglobals.offlineMode)
    			Picasso.with(this).load(selectedPinboardItem.getLocalPreviewLocation(this)).fit().centerInside().into(imgHeaderThumb); 
    		else 
    			Picasso.with(this).load(selectedPinboardItem.getPreviewUrl()).fit().centerInside().into(imgHeaderThumb);
			
			imgHeaderThumb.setVisibility(View.VISIBLE);
		}
		
		// Only items with template data get the full layout; items without it get only the webloc
		// handling at the end of onCreate.
		if (selectedPinboardItem.templateData != null)
		{
			txtTitle.setText(selectedPinboardItem.templateData.getTitle());
			
			if(!selectedPinboardItem.templateData.getSummary().isEmpty())
			{
				txtSummary.setText(selectedPinboardItem.templateData.getSummary());
			
				// The summary is shown only when there are no details, so the HTML caption takes
				// its place: summary "A" with empty details shows the TextView, and non-empty
				// details show the WebView instead.
				if(selectedPinboardItem.templateData.getDetails().isEmpty())
					txtSummary.setVisibility(View.VISIBLE);
			}
				
			if(!selectedPinboardItem.templateData.getDetails().isEmpty())
			{
					String detailString = "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" +
							selectedPinboardItem.templateData.getDetails()  +
							"</body></HTML>";
	
				webViewCaption.loadDataWithBaseURL("file:///android_asset/", detailString, "text/html", "utf-8", null);
				// Colour 0 is fully transparent, letting the layout background show behind the
				// caption.
				webViewCaption.setBackgroundColor(0);
				webViewCaption.setVisibility(View.VISIBLE);
			}
			
			// The name is lowercased before matching, so the ending arrays are compared in
			// lowercase.
			if (appglobals.checkEndsWithInStringArray(
					selectedPinboardItem.getName().toLowerCase(),
					this.getResources().getStringArray(R.array.fileEndingVideo)))
			{
				layoutImagePreview.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
				Uri uri = null;
				try 
				{
					if(mediaController == null)
			    		mediaController = new MediaController(this);
					mediaController.setAnchorView(videoView);
					uri = Uri.parse(selectedPinboardItem.getFileViewUrl());
					videoView.setMediaController(mediaController);
					videoView.setVideoURI(uri);
					videoView.start();
				}
				catch(Exception ex)
				{
					// Any failure while wiring up the video leaves the screen open and only shows
					// a toast.
					Toast.makeText(this, 
							this.getString(R.string.media_error), 
							Toast.LENGTH_SHORT).show();
				}
			}
			else	
			{				
				// The type is checked again at click time; web text and compressed files fall
				// through with no action.
				imgPreview.setOnClickListener(new View.OnClickListener() { 
				    
					@Override
					public void onClick(View v) {
						
						if(appglobals.checkEndsWithInStringArray(
								selectedPinboardItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingImage)))
						{
							Intent intent = new Intent(getBaseContext(), ImageViewer.class);
							intent.putExtra("imagePath", selectedPinboardItem.getFileViewUrl());
							startActivity(intent);
							// The preview screen is closed only when it has no text to show, so
							// the viewer replaces it; otherwise back returns here.
							if(txtSummary.getVisibility() == View.GONE && webViewCaption.getVisibility() == View.GONE)
								finish();
			    			overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
						}
						else if(appglobals.checkEndsWithInStringArray(
								selectedPinboardItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingWebText)))
						{
							//Web text is not opened from here
						}
						else if(appglobals.checkEndsWithInStringArray(
								selectedPinboardItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingWebloc)))
						{
					    	// Passing true makes the task read the plist and open its URL instead
					    	// of saving a file.
					    	mDownloadFileTask = new PinboardItemViewActivity.DownloadFileTask(
					    			selectedPinboardItem.getFileViewUrl(), 
									selectedPinboardItem.getRemoteFilePath(),
									selectedPinboardItem.getName(), true);
					    	mDownloadFileTask.execute();
						}
						else if(appglobals.checkEndsWithInStringArray(
								selectedPinboardItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingCompressed)))
						{
							//Compressed files are not opened
						}
						else if(appglobals.checkEndsWithInStringArray(
								selectedPinboardItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingDoc)) ||
								appglobals.checkEndsWithInStringArray(
										selectedPinboardItem.getName().toLowerCase(),
										getResources().getStringArray(R.array.fileEndingSpreadsheet)) ||
								appglobals.checkEndsWithInStringArray(
										selectedPinboardItem.getName().toLowerCase(),
										getResources().getStringArray(R.array.fileEndingPDF)) ||
								appglobals.checkEndsWithInStringArray(
										selectedPinboardItem.getName().toLowerCase(),
										getResources().getStringArray(R.array.fileEndingTiff)) ||
								appglobals.checkEndsWithInStringArray(
												selectedPinboardItem.getName().toLowerCase(),
												getResources().getStringArray(R.array.fileEndingDownload)))
						{
				    		// An existing local copy is opened at once; otherwise it is downloaded
				    		// and onPostExecute opens it from this same root-plus-remote-path
				    		// location.
				    		File file = new File(appglobals.getDataFolder("").toString() + selectedPinboardItem.getRemoteFilePath());
				    					    	
				    		if(file.exists())
				    		{			    			
				    			Uri uri = Uri.fromFile(file);    			
				    			try
				    			{  				 					
				    				Intent openIntent = new Intent(Intent.ACTION_VIEW);
				    				// The extension is taken from the lowercased URI, with the
				    				// text after the last '.' as a fallback; for ".../report.pdf"
				    				// this gives "pdf" and the MIME type "application/pdf".
				    				String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
				                
				    				if(extension == "")
				    					extension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);
				    				
				    				if(extension != null && extension != "")
				    				{		                
					                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					                    
					                    openIntent.setDataAndType(uri, mimeType);
					                    startActivity(openIntent);
				    				}
				    				else
				    					Toast.makeText(getBaseContext(), getString(R.string.no_extension), Toast.LENGTH_LONG).show();
				    			}
				    			catch (ActivityNotFoundException anfe) {
				                        // Raised when no installed app handles the intent for that
				                        // MIME type.
				                        Toast.makeText(getBaseContext(), R.string.no_application, Toast.LENGTH_LONG).show();
				                } 
				    			catch (Exception generalException)
				    			{
				    				Toast.makeText(getBaseContext(), getString(R.string.no_application), Toast.LENGTH_LONG).show();				    				
				    			}
				    		}
				    		else
				    		{			
				    			//The file doesn't exist, download it then load it
				    	    	mDownloadFileTask = new PinboardItemViewActivity.DownloadFileTask(selectedPinboardItem.getFileViewUrl(), 
				    	    			selectedPinboardItem.getRemoteFilePath(),
				    	    			selectedPinboardItem.getName(), false);
				    	    	mDownloadFileTask.execute();
				    		}
						}
					} 
				});
				
				
				//Preview image
    			if(!selectedPinboardItem.getPreviewUrl().isEmpty())
    			{
    				// The file-type icon serves as the placeholder until the preview has loaded.
    				if(appglobals.offlineMode)
    					Picasso.with(this).load(selectedPinboardItem.getLocalPreviewLocation(this)).placeholder(appglobals.getIconTypeResourceID(selectedPinboardItem.getName())).into(imgPreview); 
    				else 
    					Picasso.with(this).load(selectedPinboardItem.getPreviewUrl()).placeholder(appglobals.getIconTypeResourceID(selectedPinboardItem.getName())).into(imgPreview);
    			}
				
				// For images the header thumbnail gives way to the expand icon; with no text to
				// show, a tap on the icon is simulated and this screen closes, leaving only the
				// viewer.
				if(appglobals.checkEndsWithInStringArray(
						selectedPinboardItem.getName().toLowerCase(),
						getResources().getStringArray(R.array.fileEndingImage)))
				{
					layoutThumbnail.setVisibility(View.GONE);
					imageExpand.setVisibility(View.VISIBLE);
					if(txtSummary.getVisibility() == View.GONE && webViewCaption.getVisibility() == View.GONE)
					{
						imageExpand.callOnClick();
						finish();
					}				
				}			

				//Change the item type identifier				
				imgItemTypeThumb.setImageResource(appglobals.getIconTypeResourceID(selectedPinboardItem.getName()));
				// The label is the text after the last '.': "guide.pdf" gives "PDF file", and a
				// name with no dot gives the whole name uppercased, since lastIndexOf returns -1
				// and the substring starts at 0.
				txtItemType.setText(selectedPinboardItem.getName().substring(selectedPinboardItem.getName().lastIndexOf('.') + 1).toUpperCase() + " file");
				
				if(appglobals.checkEndsWithInStringArray(
						selectedPinboardItem.getName().toLowerCase(),
						getResources().getStringArray(R.array.fileEndingAudio)))
				{
        	        // Create a new media player and set the listener
					if(mediaPlayer == null)
						mediaPlayer = new MediaPlayer();
					// Playback is not started here; it waits for the prepared callback.
					mediaPlayer.setOnPreparedListener(this);
					
					if(mediaController == null)
				    	mediaController = new MediaController(this);
				    	        	        
					try
					{
					    mediaPlayer.setDataSource(selectedPinboardItem.getFileViewUrl());
					    // Preparation runs asynchronously, and onPrepared binds the controller and
					    // starts playback once the stream is ready.
					    mediaPlayer.prepareAsync();
					}
					catch (IOException e)
					{
					    // A failure here is only logged, so the controller is never bound and
					    // nothing plays.
					    Log.e(TAG, "Could not open file " + selectedPinboardItem.getFileViewUrl() + " for playback.", e);
					}
				}
			}
		}
    		    				
		// Without template data, only weblocs are acted on at once; other types show just the
		// title and thumbnail.
		if(selectedPinboardItem.templateData == null)
		{
			if(appglobals.checkEndsWithInStringArray(
					selectedPinboardItem.getName().toLowerCase(),
					getResources().getStringArray(R.array.fileEndingWebloc)))
			{
		    	mDownloadFileTask = new PinboardItemViewActivity.DownloadFileTask(
		    			selectedPinboardItem.getFileViewUrl(), 
						selectedPinboardItem.getRemoteFilePath(),
						selectedPinboardItem.getName(), true);
		    	mDownloadFileTask.execute();
			}


		}
			
	}	

	//****************************************
	//************* CLick Events *************
	//****************************************
	
	public void itemSelected (android.view.View view)
	{		
		// Receives clicks from views whose ids are handled below; other ids are ignored.
		switch(view.getId())
		{
			case R.id.imageBackButton:
				finish();
	    		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
				break;
			
			case R.id.imageExpand:
				Intent intent = new Intent(getBaseContext(), ImageViewer.class);
				
				// Offline mode passes the local file location as a string, and online mode passes
				// the remote view URL.
				if(appglobals.offlineMode)
					intent.putExtra("imagePath", selectedPinboardItem.getLocalFileViewLocation(this).toString());
				else 
					intent.putExtra("imagePath", selectedPinboardItem.getFileViewUrl());
			   
    			startActivity(intent);
	            break;
		}  
	}
	
	
	//****************************************
	//******** Show controls on touch ********
	//****************************************
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		    
		// Once an audio player exists, any touch brings up the controls; the event is never
		// consumed, since false is returned either way.
		if(mediaPlayer != null)
		{		
			mediaController.show(); 
		    return false;
		}
		else
			return false;
	}
	
	
	//****************************************
	//********* Audio media controller *******
	//****************************************
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The player is stopped and released when the screen is no longer visible, and the field
		// is cleared so later calls see null.
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
	        mediaPlayer.release();
	        mediaPlayer = null;
		}
	}
	
	@Override
	public void start() 
	{
		if(mediaPlayer != null)
			mediaPlayer.start();
	}

	@Override
	public void pause() {
		if(mediaPlayer != null)
			mediaPlayer.pause();
	}

	/**
	 * The MediaPlayerControl methods forward to the player so the MediaController can show and
	 * change progress.
	 */
	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	/**
	 * Buffering progress is reported as 0, so the controller shows no buffered range.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * Pausing and seeking in both directions are always offered.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onPrepared");
		// The controller is bound to this activity and anchored to the preview area only now, when
		// the player is prepared and its duration and position are valid.
		mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(findViewById(R.id.layoutImagePreview));
 
        mediaPlayer.start();
        
        // Showing the controls is posted so it runs after this callback returns, through the
        // handler created with the activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	mediaController.setEnabled(true);
            	mediaController.show();
            }
          });
	}
	
	
	//****************************************
	//******* Download Files (eLocker) *******
	//****************************************
    
    public class DownloadFileTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The fields are set in the constructor and then read across onPreExecute, doInBackground
         * on a worker thread, and onPostExecute.
         */
        String remoteFilePath;
        String fileFolder;
        String fileViewUrl;
        String itemName;
		/**
		 * Set only by the file-download branch; case 1 of onPostExecute displays it.
		 */
		String mError;
		ProgressDialog mWorkingDialog;
		boolean processWebloc;
		String weblocUrl;
		/**
		 * Gathers the webloc response one line at a time, each followed by "\n".
		 */
		StringBuilder weblocStringBuilder = new StringBuilder();


		DownloadFileTask(String fileViewUrl, String remoteFilePath, String itemName, boolean processWebloc){
    		this.fileViewUrl = fileViewUrl;
    		this.remoteFilePath = remoteFilePath;
    		// The folder is the prefix through the last '/': "docs/maps/a.pdf" gives "docs/maps/",
    		// and a path without '/' gives "".
    		this.fileFolder = this.remoteFilePath.substring(0, this.remoteFilePath.lastIndexOf("/") + 1);
    		this.itemName = itemName;
    		this.processWebloc = processWebloc;
        }

        @Override
        protected void onPreExecute(){
			// An indeterminate dialog that stays up until onPostExecute dismisses it.
			mWorkingDialog = ProgressDialog.show(PinboardItemViewActivity.this, "", getString(R.string.downloading_file), true);
        }

		/**
		 * Returns 0 when a file was saved, 1 on failure, and 2 when a webloc was parsed;
		 * onPostExecute switches on these codes.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			if(processWebloc)
			{
				InputStream input = null;
		        try {
			          input = new URL(fileViewUrl).openConnection().getInputStream();  
			          
			          BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			          String line = null;

			          while ((line = reader.readLine()) != null) {
			        	  weblocStringBuilder.append(line + "\n");
			          }
		        }
		        catch (IOException e) {
		        	e.printStackTrace();
		        	return 1;
		        }
		        finally
		        {
			        if (input != null) {
			          try {
			            input.close();
			          }
			          catch (IOException ioe) {
			            ioe.printStackTrace();
			            return 1;
			          }
			        }
		        }
      
		        // The raw response is turned into plist XML by the globals helper, then parsed
		        // with the dd-plist XML parser.
		        String unescapedPlist = appglobals.GetWeblocDictFromXMLResponse(weblocStringBuilder.toString());
		        
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(unescapedPlist.getBytes());
				
				try 
				{
					// The cast expects a dictionary root; any other root throws and is caught
					// below, returning 1.
					NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(byteArrayInputStream);

					// A missing "URL" key leaves weblocUrl null, which shows webloc_no_url.
					weblocUrl = dict.containsKey("URL") ? dict.objectForKey("URL").toString() : null;
				}
				catch (Exception exp)
				{
					Log.d(TAG,  exp.toString());
					return 1;
				}
				return 2;
			}
			else
			{
				try {

			        int count;
		           
		            InputStream input = null;
	        
		        	input = new URL(fileViewUrl).openConnection().getInputStream();
		        			            
		            byte data[] = new byte[4096];
		            
		            BufferedInputStream bufIn = new BufferedInputStream(input);
		            
		       
		            File path = appglobals.getDataFolder(fileFolder);
		            		            		            
		            File file = new File(path, itemName);
		            
		            // Names that resolve outside the data folder root, such as "../x", are
		            // rejected before any file is opened, and the task returns 1 with this
		            // message.
		            if (!isInsideFolder(appglobals.getDataFolder(""), file)) {
		            	input.close();
		            	throw new IOException("Invalid file path: " + itemName);
		            }
		           
		            // Output stream
		            FileOutputStream output = new FileOutputStream(file);
		 
		            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		            while ((count = bufIn.read(data)) > 0) {
		                // writing data to file
		                output.write(data, 0, count);
		            }
		            
		            // closing streams
		            input.close();
		            output.close();
		 
		        } catch (Exception e) {
		        	Log.e(TAG, e.toString());
		        	mError = e.getMessage();
		        	return 1;
		        }
				
				return 0;
			}
		}

		/**
		 * Canonical paths resolve ".." and symbolic links before comparing; the appended separator
		 * keeps "/data/app2/x" from matching the base "/data/app".
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
			
		@Override
		protected void onPostExecute(Integer statusCode){
			
		   if(mWorkingDialog != null){
			   mWorkingDialog.dismiss();
			   mWorkingDialog = null;
		   }
		   
		   switch(statusCode)
		   {
		   		case 0:
		   			
		   			// Opens from the root-plus-remote-path location, the same one the click
		   			// handler checks for an existing copy.
		   			Uri uri = Uri.fromFile(new File(appglobals.getDataFolder("").toString() + remoteFilePath));
	    			
		   			try
		   			{  				 					
		   				Intent openIntent = new Intent(Intent.ACTION_VIEW);
		   				String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
		                
		   				if(extension == "")
		   					extension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);
		   				
		   				if(extension != null && extension != "")
		   				{		                
		   					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		                    
		   					openIntent.setDataAndType(uri, mimeType);
		   					startActivity(openIntent);
		   				}
		   				else
		   					Toast.makeText(getBaseContext(), getString(R.string.no_extension), Toast.LENGTH_LONG).show();
		   			}
		   			catch (ActivityNotFoundException anfe) {
		                        Toast.makeText(getBaseContext(), R.string.no_application, Toast.LENGTH_LONG).show();
		                } 
		   			catch (Exception generalException)
		   			{
		   				Toast.makeText(getBaseContext(), getString(R.string.no_application), Toast.LENGTH_LONG).show();
		   			}		   		
		   			break;
		   			
		   		case 1:
		   			Toast.makeText(getBaseContext(), mError, Toast.LENGTH_LONG).show();
		   			break;
		   		case 2:					    
		   			// Null when the plist had no "URL" key.
		   			if(weblocUrl != null)
		   			{
		   				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblocUrl));
		   				startActivity(intent);
		   			}
		   			else
		   			{
		   				Toast.makeText(getBaseContext(), getString(R.string.webloc_no_url), Toast.LENGTH_LONG).show();
		   			}
		   				
		   			break;
		   }
			
		   // The preview screen closes whatever the outcome; an opened viewer or browser stays on
		   // top.
		   finish();
		}
		
    }

	@Override
	public void onBackPressed()
	{
	    // Uses the same slide-out animation as the on-screen back button.
	    finish();
   		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
	}
		
}
