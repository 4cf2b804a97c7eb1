/*
 * Shows the messages posted for one track and links to viewing their media and to writing a new
 * one. Each time the fragment resumes, ProgressTask fetches a JSON array of messages for tr.auto
 * in the background and builds Message objects. It then posts a runnable to the list view that
 * swaps them into the messages list the adapter wraps. CustomAdapter draws each row and starts an
 * ImageDownloaderTask for image thumbnails. Tapping a row opens ImageViewer or VideoPlayer, and
 * the send button opens SendMessageView for the same track; each of these goes on the back stack.
 */
package com.lorvevo.lorvevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoardView extends Fragment {

	/**
	 * The instance most recently built by newInstance, held in a static field shared by all
	 * instances.
	 */
	static MessageBoardView thisMessageBoardView;
	/**
	 * Static, so every instance shares it; newInstance sets it, onCreateView resets it from the
	 * arguments, and ProgressTask and the send button read whichever value was written last.
	 */
	public static Track tr;

	ListView lv;
	EditText inputText;
	/**
	 * The list the adapter wraps. It starts with a placeholder row and is only replaced on the
	 * main thread by ProgressTask's runnable.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	CustomAdapter adapter;
	
	/**
	 * Puts the track in the arguments Bundle as well as in the static field, so a fragment the
	 * system recreates can still find it in onCreateView.
	 */
	public static final MessageBoardView newInstance(Track track)
    {
		thisMessageBoardView = new MessageBoardView();
		tr = track;
		Bundle arguments = new Bundle();
		arguments.putSerializable("track", track);
		thisMessageBoardView.setArguments(arguments);
        return thisMessageBoardView;
    }
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {

		// A fragment recreated by the system gets its track back from its arguments.
		tr = (Track) getArguments().getSerializable("track");
		View rootView = inflater.inflate(R.layout.fragment_message_board_view, container, false);
		
        // Every URL field is empty, so tapping this row does nothing and getView hides its
        // thumbnail.
        Message loadingMessage = new Message();
		loadingMessage.auto = 0;
		loadingMessage.username = "";
		loadingMessage.timestamp = "";
		loadingMessage.userDateString = "";
		loadingMessage.messageText = "Loading Messages...";
		loadingMessage.imageURL = "";
		loadingMessage.videoURL = "";
		messages.add(loadingMessage);
		
		// getView inflates message_cell itself, so rows never come from the resource IDs given to
		// the ArrayAdapter constructor.
		adapter = new CustomAdapter(getActivity(), R.id.list, R.layout.list_activity, messages);
        lv = (ListView)rootView.findViewById(R.id.list);
        lv.setAdapter(adapter);
		
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The adapter wraps this same list, so the clicked position indexes straight into
				// it.
				Message thisMessage = messages.get(position);
				
				Log.d("MBV", thisMessage.imageURL + " videoURL: "+thisMessage.videoURL);
				
				// An empty string means no attachment, and the image is checked first, so a
				// message carrying both URLs opens the image viewer.
				if(!thisMessage.imageURL.equals("")){
					
					Log.d("MBV", "should show image");
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
				    ImageViewer thisImageView = ImageViewer.newInstance(thisMessage.imageURL);
				    transaction.replace(R.id.fragment_container, thisImageView);
				    // Back returns to this board, and onResume then fetches the messages again.
				    transaction.addToBackStack(MessageBoardView.class.getName());
				    transaction.commit();
				}else if(!thisMessage.videoURL.equals("")){
					
					Log.d("MBV", "should show video");
					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
				    VideoPlayer thisVideoPlayer = VideoPlayer.newInstance(thisMessage.videoURL);
				    transaction.replace(R.id.fragment_container, thisVideoPlayer);
				    transaction.addToBackStack(MessageBoardView.class.getName());
				    transaction.commit();
				}
		   }
		});
        
		Button sendMessageBtn = (Button)rootView.findViewById(R.id.sendMessageBtn);
		sendMessageBtn.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View view) {
	        	 FragmentTransaction transaction = getFragmentManager().beginTransaction();
	     	     SendMessageView sendMessageView = SendMessageView.newInstance(tr);
	     	     transaction.replace(R.id.fragment_container, sendMessageView);
	     	     transaction.addToBackStack(MessageBoardView.class.getName());
	     	     transaction.commit();
	         }
	     });
		
		return rootView;
	}

	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    // Runs on every resume, including the return from SendMessageView, so a message just sent
	    // shows up; the constructor ignores its null argument.
	    new ProgressTask(null).execute();
	}
	
	/**
	 * Blocking download that must only be called off the main thread, as doInBackground does. It
	 * returns null for a non-200 status, a missing entity, data BitmapFactory cannot decode, or
	 * any exception, and the finally closes the client on every path.
	 */
	static Bitmap downloadBitmap(String url) {
	    final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    final HttpGet getRequest = new HttpGet(url);
	    
	    Bitmap bitmap = null;

	    try {
	        HttpResponse response = client.execute(getRequest);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        // A status such as 404 returns null here, and the outer finally still closes the
	        // client.
	        if (statusCode != HttpStatus.SC_OK) { 
	            Log.w("ImageDownloader", "Error " + statusCode + 
	                    " while retrieving bitmap from " + url); 
	            return null;
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            InputStream inputStream = null;
	            try {
	            	
	                inputStream = entity.getContent();
	                bitmap = BitmapFactory.decodeStream(inputStream);
	            } finally {
	                if (inputStream != null) {
	                    inputStream.close();  
	                }
	                // Releases the connection after the stream is read, whether or not decoding
	                // succeeded.
	                entity.consumeContent();
	            }
	        }
	    } catch (Exception e) {
	        // Could provide a more explicit error message for IOException or IllegalStateException
	        getRequest.abort();
	        Log.w("ImageDownloader", "Error while retrieving bitmap from " + url);
	        return null;
	    } finally {
	        if (client != null) {
	            client.close();
	        }
	    }
	    return bitmap;
	}

	    /**
	     * Holds the ImageView only weakly, so a pending download does not keep a discarded row
	     * alive. It records its URL so the result can be matched against the row's tag.
	     */
	    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	        private final WeakReference<ImageView> imageViewReference;
	        private String url;

	        public ImageDownloaderTask(ImageView imageView) {
	            imageViewReference = new WeakReference<ImageView>(imageView);
	        }

	        @Override
	        protected Bitmap doInBackground(String... params) {
	            // Set on the worker thread before onPostExecute reads it on the main thread, which
	            // always runs afterwards.
	            url = params[0];
	            return downloadBitmap(params[0]);
	        }

	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	            // A cancelled download is treated like a failed one and falls through to the
	            // placeholder drawable below.
	            if (isCancelled()) {
	                bitmap = null;
	            }

	            if (imageViewReference != null) {
	                ImageView imageView = imageViewReference.get();
	                // A row reused for another message before the download ended shows that message.
	                if (imageView != null && url.equals(imageView.getTag())) {
	                	// A null bitmap, from a failed or cancelled download, shows the video_img
	                	// drawable in place of the thumbnail.
	                	if(bitmap != null)
	                		imageView.setImageBitmap(bitmap);
	                	else
	                		imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.video_img));
                    }
	            }
	        }
	    }
	
	private class CustomAdapter extends ArrayAdapter<Message> {

		public CustomAdapter(Context context, int resource, int textViewResourceId, List<Message> matches) {
            super(context, resource, textViewResourceId, matches);
        }
		
	    private class ViewHolder {
	        private View mRow;
	        private TextView title;
	        
	        public ViewHolder(View row) {
	            mRow = row;
	            title = null;
	        }
	        
	        /**
	         * Looks the title view up once, on first use, and reuses it after that.
	         */
	        public TextView getTitle() {
	            if (title == null) {
	                title = (TextView)mRow.findViewById(R.id.title);
	            }
	            return title;
	        }
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder viewHolder;
	        
	        Message message = this.getItem(position);
	        
	        // A recycled row is only inflated when none is passed in, so every branch below must
	        // set the row's text and thumbnail visibility itself.
	        if(convertView == null) {
	            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
	            convertView = inflater.inflate(R.layout.message_cell, null);
	            
	            viewHolder = new ViewHolder(convertView);
	            convertView.setTag(viewHolder);
	            
	        }
	        
            TextView userDateTv = (TextView)convertView.findViewById(R.id.userDateTv);
            userDateTv.setText(message.userDateString);
            TextView messageTv = (TextView)convertView.findViewById(R.id.messageTv);
            messageTv.setText(message.messageText);
            
            Log.d("URLS", "imageURL: "+message.imageURL + " videoURL: "+message.videoURL);
            
            ImageView imageView = (ImageView)convertView.findViewById(R.id.thumbnail);
            // Tagged before the download starts. For example, a row showing message A (URL a) is
            // reused for message B (URL b); when A's task finishes, the tag is b, not a, so the
            // task leaves the row alone.
            imageView.setTag(message.imageURL);

            // As in the click handler, the image takes precedence over the video.
            if(!message.imageURL.equals("")){

                imageView.setVisibility(View.VISIBLE);
    	    	if (imageView != null) {
    	    		// There is no cache, so each bind starts a new download, including when a row
    	    		// scrolls back into view.
    	    		new ImageDownloaderTask(imageView).execute(message.imageURL);
    	    	}
            }else if(!message.videoURL.equals("")){
            	
            	imageView.setImageResource(R.drawable.video_img);
            	imageView.setVisibility(View.VISIBLE);
            	
            }else{
            	
            	// Text-only messages take no space for a thumbnail.
            	imageView.setVisibility(View.GONE);
            }
            
	        return convertView;
	    }
	}
	
	private class ProgressTask extends AsyncTask<String, Void, Boolean>{
		
	    /**
	     * The argument is not used; the constructor only logs.
	     */
	    public ProgressTask(MessageBoardView activity){
	          Log.i("1" , "----------> database sync called <----------");
	    }

	    @Override
	    protected Boolean doInBackground(final String... args){
	          
	          JSONParser jParser = new JSONParser();
	    	  
	    	  // The query carries the track number; for tr.auto = 42 it ends in trackAuto=42. A
	    	  // null result, for a failed fetch, is handled below.
	    	  final JSONArray json = jParser.getJSONFromUrl("http://racing.example/api/getMessagesForTrackAndroid.php?trackAuto="+Integer.toString(tr.auto));
	    	  
	    	  Log.d("URL","http://racing.example/api/getMessagesForTrackAndroid.php?trackAuto="+Integer.toString(tr.auto));
	    	  
	    	  Log.d("JSON","MESSAGES JSON: "+json);
	    	  
	    	  // Filled here and swapped in on the main thread, so the list never changes under the
	    	  // ListView between notifications.
	    	  final ArrayList<Message> fetched = new ArrayList<Message>();
	    	  if (json != null){
	    		
		    	// Each element is parsed on its own, so one element missing a key throws before it
		    	// is added and only that message is dropped.
		    	for (int i = 0; i < json.length(); i++) {
		    		
		    		  try {
		    			
		    		    JSONObject c = json.getJSONObject(i);
		    		    
		    		    Message thisMessage = new Message();
		    			thisMessage.auto = c.getInt("auto");
		    			thisMessage.username = c.getString("username");
		    			thisMessage.timestamp = c.getString("timestamp");
		    			thisMessage.userDateString = c.getString("userDateString");
		    			thisMessage.messageText = c.getString("message");
		    			thisMessage.imageURL = c.getString("imageURL");
		    			thisMessage.videoURL = c.getString("videoURL");
		    			
		    			fetched.add( thisMessage );
		    		    
		    		} catch (JSONException e) {
		    		    e.printStackTrace();
		    		}
		    	}
	    	  }
	    	  
	    	  
	    	  // Posted through the list, so a board left meanwhile (no activity any more) drops it.
	    	  lv.post(new Runnable() { 
	    	     public void run() {
	    	    	 // A failed fetch (null json) keeps the current rows, including the
	    	    	 // placeholder. An empty array clears the list, so the placeholder disappears
	    	    	 // too.
	    	    	 if (json != null) {
	    	    		 messages.clear();
	    	    		 messages.addAll(fetched);
	    	    	 }
	    	    	 adapter.notifyDataSetChanged();
	    	    }
	    	  });
	          // Nothing reads the task's result.
	          return null;
	    }
	}
}
