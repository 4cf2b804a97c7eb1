/*
 * Composes and uploads a message for one track, either as plain text or with an image or mp4 video
 * picked through the system chooser. onActivityCreated shows the keyboard and loads the saved
 * username from the activity's preferences, prompting for one when it is empty. onActivityResult
 * records the picked file's path and sets messageType, which sendMessage then reads to choose the
 * multipart fields it posts through Ion. On success the keyboard is hidden and the back stack is
 * popped, back to the message board, which fetches again on resume. On failure sendFailed restores
 * the controls so the user can retry.
 */
package com.lorvevo.lorvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;

public class SendMessageView extends Fragment {

	static SendMessageView thisSendMessageView;
	/**
	 * Static like MessageBoardView.tr: newInstance sets it, onCreateView restores it from the
	 * arguments, and sendMessage reads its auto number.
	 */
	public static Track tr;
	
	String username;
	
	Button sendBtn;
	EditText inputText;
	ProgressBar progressBar;

	ImageView selectImageVideoBtn;
	
	/**
	 * "text" until a file is picked, then "image" or "video" as set by onActivityResult.
	 * sendMessage handles exactly these three values.
	 */
	String messageType = "text";
	/**
	 * Only ever set at the same moment messageType becomes "image" or "video", so the attachment
	 * branches of sendMessage always have a path.
	 */
	String uploadFilePath;
	
	public static final SendMessageView newInstance(Track track)
    {
		thisSendMessageView = new SendMessageView();
		tr = track;
		Bundle arguments = new Bundle();
		arguments.putSerializable("track", track);
		thisSendMessageView.setArguments(arguments);
        return thisSendMessageView;
    }
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {

		// A fragment recreated by the system gets its track back from its arguments.
		tr = (Track) getArguments().getSerializable("track");
		View rootView = inflater.inflate(R.layout.fragment_send_message_view, container, false);
		
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.touchAbsorber);
        // A click listener makes this layout clickable, so taps on it are consumed here.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TOUCH", "ABSORBED");
            }
        });
		
		progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
		 progressBar.setVisibility(View.GONE);
		
		inputText = (EditText)rootView.findViewById(R.id.inputText);
		
		sendBtn = (Button)rootView.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 // An empty name means none has been saved yet. The dialog only stores a name, so
	        	 // the user taps send again afterwards.
	        	 if(username.equals(""))
	        		 promptUsername();
	        	 else
	        		 sendMessage();
	         }
	     });
		
		selectImageVideoBtn = (ImageView)rootView.findViewById(R.id.selectImageVideoBtn);
		selectImageVideoBtn.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View view) {
	        	 
	        	Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
	        	mediaChooser.setType("*/*");
	        	mediaChooser.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"video/mp4", "image/*"});

	    	    startActivityForResult(mediaChooser, 0);
	         }
	     });
		
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    Log.d("SMV", "onActivityResult Called, requestCode: "+requestCode+", resultCode: "+resultCode);
	    
	    switch(requestCode) { 
	    case 0:
	        
	        // the chooser returns no data when it is cancelled
	        if (imageReturnedIntent == null)
	        	break;
	        
	        Uri selectedImage = imageReturnedIntent.getData();
	        // The MediaStore DATA column holds a file-system path, which the thumbnail code and
	        // the upload need.
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

	        Cursor cursor = getActivity().getContentResolver().query(
	                           selectedImage, filePathColumn, null, null, null);
	        // A source without a file path (a cloud or document provider) gives nothing to upload.
	        if (cursor == null)
	        	break;
	        cursor.moveToFirst();

	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        // A missing column gives index -1 and an empty cursor leaves it after the last row.
	        // Both give a null path, so the previous selection and messageType stay as they were.
	        String path = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
	        cursor.close();
	        if (path == null)
	        	break;
	        uploadFilePath = path;
	        
	        // The type comes from the file name alone: "clip.mp4" becomes a video, while
	        // "photo.jpg" or any other name becomes an image.
	        if(uploadFilePath.endsWith(".mp4")){
	        	
	        	messageType = "video";
	        	
	        	Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(uploadFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
	        	selectImageVideoBtn.setImageBitmap(bmThumbnail);
	        }else{
	        	
	        	messageType = "image";
	        	
	        	// Decodes the whole file at full size just to show a preview on the button.
	        	Bitmap yourSelectedImage = BitmapFactory.decodeFile(uploadFilePath);
	        	selectImageVideoBtn.setImageBitmap(yourSelectedImage);
	        }

	        
	        break;
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	    // The field was found in onCreateView, which runs before this, so it can take focus and
	    // the soft keyboard now.
	    inputText.setFocusableInTouchMode(true);
        inputText.requestFocus();
        InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputMethodManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT); 
        
        // Per-activity preferences, under the same key promptUsername writes, so a name saved once
        // is found on later visits.
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		username = sharedPref.getString(getString(R.string.MY_USERNAME_ID), "");
		
		if(username.equals(""))
			promptUsername();
	}
	
	/**
	 * Non-cancelable dialog. OK saves whatever was typed, even an empty string, with a synchronous
	 * commit and also sets the field. Cancel leaves username unchanged, so sending prompts again.
	 */
	public void promptUsername(){
		
		View promptView = View.inflate(getActivity(), R.layout.username_promt, null);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setView(promptView);
 
		final EditText input = (EditText) promptView.findViewById(R.id.userInput);
 
		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("OK",
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
			    	SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
	    			SharedPreferences.Editor editor = sharedPref.edit();
	    			editor.putString(getString(R.string.MY_USERNAME_ID), input.getText().toString());
	    			editor.commit();
	    			
	    			username = input.getText().toString();
			    }
			  })
			.setNegativeButton("Cancel",
			  new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			    }
			  });
 
			// create alert dialog
			AlertDialog alertD = alertDialogBuilder.create();
 
			// show it
			alertD.show();
	}
	
	/**
	 * The send button is disabled and the progress bar shown before the request starts, so
	 * repeated taps cannot start a second upload; only sendFailed re-enables them. If messageType
	 * is anything but the three handled values, nothing is sent and the button stays disabled.
	 */
	public void sendMessage(){
		
		sendBtn.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		
		if(messageType.equals("text")){
			
			Ion.with(getActivity(), "http://racing.example/api/addMessageToTrack.php")
				    .uploadProgressBar(progressBar)
				    .setMultipartParameter("pw", "YOUR_API_PASSWORD")
				    .setMultipartParameter("trackAuto", Integer.toString(tr.auto))
				    .setMultipartParameter("username", username)
				    .setMultipartParameter("inputText", inputText.getText().toString())
				    .asJsonObject()
				    .setCallback(new FutureCallback<JsonObject>() {
				        @Override
				        public void onCompleted(Exception e, JsonObject result) {
				        	if (sendFailed(e))
				        		return;
				        	InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				            // Returns to the board below; its onResume fetch then includes the new
				            // message.
				            getFragmentManager().popBackStackImmediate();
				        }
				    });
		}else if(messageType.equals("image")){
			
			Ion.with(getActivity(), "http://racing.example/api/addMessageToTrack.php")
				    .uploadProgressBar(progressBar)
				    .setMultipartParameter("pw", "YOUR_API_PASSWORD")
				    .setMultipartParameter("trackAuto", Integer.toString(tr.auto))
				    .setMultipartParameter("username", username)
				    .setMultipartParameter("inputText", inputText.getText().toString())
				    .setMultipartParameter("attachmentType", "image")
				    .setMultipartFile("file", new File(uploadFilePath))
				    .asJsonObject()
				    .setCallback(new FutureCallback<JsonObject>() {
				        @Override
				        public void onCompleted(Exception e, JsonObject result) {
				        	if (sendFailed(e))
				        		return;
				        	InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				            getFragmentManager().popBackStackImmediate();
				        }
				    });
		}else if(messageType.equals("video")){
			
			Ion.with(getActivity(), "http://racing.example/api/addMessageToTrack.php")
				    .uploadProgressBar(progressBar)
				    .setMultipartParameter("pw", "YOUR_API_PASSWORD")
				    .setMultipartParameter("trackAuto", Integer.toString(tr.auto))
				    .setMultipartParameter("username", username)
				    .setMultipartParameter("inputText", inputText.getText().toString())
				    .setMultipartParameter("attachmentType", "video")
				    .setMultipartFile("file", new File(uploadFilePath))
				    .asJsonObject()
				    .setCallback(new FutureCallback<JsonObject>() {
				        @Override
				        public void onCompleted(Exception e, JsonObject result) {
				        	if (sendFailed(e))
				        		return;
				        	InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				            getFragmentManager().popBackStackImmediate();
				        }
				    });
		}
	}
	
	/**
	 * On a failed send the message stays on this page, to be sent again, and the user is told.
	 */
	private boolean sendFailed(Exception e) {
		// A null exception means the request succeeded, so the caller goes on to close the page.
		if (e == null)
			return false;
		Toast.makeText(getActivity(), "Message not sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
		progressBar.setVisibility(View.GONE);
		sendBtn.setEnabled(true);
		return true;
	}
}
