/*
 * Shows a landscape gallery of downloadable videos, loads the catalogue through VideoManager, and
 * lets the user download free videos or pay for the others first. onCreate starts the list
 * download behind a progress overlay. When it finishes, each Video gets a download listener and a
 * status listener, the gallery adapter is set and the overlay fades out. Taps go through
 * clickToVideo, which branches on the video's status code. Paid videos pass through a
 * payment-choice dialog to either in-app billing or an SMS code check, and both paths end in
 * videoPurchased, which starts the download.
 */
package ixviza.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

import ru.ixviza.R;

import ixviza.utils.AppHelper;
import ixviza.utils.LazyLoader;
import ixviza.utils.LogManager;
import ixviza.utils.Resizer;
import ixviza.video.BillingType;
import ixviza.video.Video;
import ixviza.video.VideoLayout;
import ixviza.video.VideoManager;

/**
 * Extends the billing helper activity, so the billing callbacks further down are delivered here.
 */
public class VideoDownloadAct extends AbstractBillingActivity{

	/**
	 * Overlay shown while the video list loads; clickToVideo ignores taps for as long as it stays
	 * VISIBLE.
	 */
	private RelativeLayout downloadProgressLayout;
	private VideoDownloadAct vDonwloadAct;
	public Thread thread;
	private  Gallery gallery;
	public  ArrayList<Bitmap> videoPics;
	private ImageView back;
	/**
	 * Set to false in onCreate and back to true in onDestroy, so it is true whenever no instance
	 * of this screen is alive.
	 */
	public static boolean close=true;
	/**
	 * Order matters: the payment dialog acts only on positions 0 and 1, and
	 * BillingTypesListAdapter greys out every row after position 1.
	 */
	public static List<BillingType> billingTypes = Collections.unmodifiableList(Arrays.asList(
		    new BillingType("Андроид Маркет",R.drawable.logo_market),
		    new BillingType("SMS оплата",R.drawable.logo_sms),
		    new BillingType("Яндекс",R.drawable.logo_ya_un),
		    new BillingType("WebMoney",R.drawable.logo_webmoney_un),
		    new BillingType("Qiwi",R.drawable.logo_kiwi_un)
		));
	@Override
 	protected void onCreate(Bundle savedInstanceState) {
		close=false;
		super.onCreate(savedInstanceState);
		vDonwloadAct = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // ориентация экрана
		setContentView(R.layout.video_download);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		videoPics = new ArrayList<Bitmap>();
		back = (ImageView)findViewById(R.id.download_back); 
		back.setBackgroundResource(AppHelper.getInstance().get_back());
		back.setImageResource(R.drawable.lenta);
		Resizer.setSize(back.getBackground(), back.getLayoutParams());
		RelativeLayout dLayout = (RelativeLayout)findViewById(R.id.download_layout);
		Resizer.setSize(back.getBackground(), dLayout.getLayoutParams());
		Button btn_menu = (Button)findViewById(R.id.btn_download_menu);
		Resizer.setSize(btn_menu.getBackground(), btn_menu.getLayoutParams());
		RelativeLayout.LayoutParams menu_lparams=(RelativeLayout.LayoutParams) btn_menu.getLayoutParams();
		menu_lparams.leftMargin=Resizer.getXFromProcent(3.2f);
		menu_lparams.bottomMargin=Resizer.getYFromProcent(5);
		if (Resizer.isMdpi()){
			RelativeLayout top_layout=(RelativeLayout)findViewById(R.id.top_layout);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)top_layout.getLayoutParams();
			lp.weight=262;
			RelativeLayout scroll_layout=(RelativeLayout)findViewById(R.id.scroll_layout);
			lp=(LinearLayout.LayoutParams)scroll_layout.getLayoutParams();
			lp.weight=538;			
		}
		
		// The gallery position is used directly as an index into VideoManager's video list, which
		// is also the list the adapter reads, so the two stay aligned.
		gallery = (Gallery) findViewById(R.id.gallery_video_download);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Video video =VideoManager.getInstance().videos.get(position);
				clickToVideo(video);
			
			}
		});
		
		downloadProgressLayout = (RelativeLayout)findViewById(R.id.download_progress_back);
		downloadProgressLayout.bringToFront();
		downloadProgressLayout.setVisibility(View.INVISIBLE);
		downloadProgressLayout.setVisibility(View.VISIBLE);
		// Only once the list download succeeds are the listeners attached and the adapter set; on
		// failure the screen shows a toast and closes.
		VideoManager.getInstance().downloadVideoList(new VideoManager.VideoListDownloadListener() {
			public void error(final Exception e) {
				runOnUiThread(new Runnable() {
		
					public void run() {
						String str = e.getMessage();
						// An unknown host is treated as having no internet connection and gets a
						// fixed message instead of the exception text.
						if (e instanceof UnknownHostException) str = "Нет доступа к интернету";
						Toast.makeText(vDonwloadAct, str, Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
			
			public void endDownload() {
				
				
				List<Video> videos = VideoManager.getInstance().videos;
				for (final Video video : videos) {
					video.setDownListener(getDownListener(video));
					video.setStatusListener(new Video.ChangeStatusListener() {
						
						public void changeStatus() {
							
							runOnUiThread(new Runnable() {
								
								public void run() {
									// Maps the video's list index to a gallery child. For example,
									// index 5 with first visible position 3 gives child 2. An
									// off-screen video yields null and is skipped, and its cell is
									// refreshed by getView when it scrolls back in.
									int index = VideoManager.getInstance().getVideoIndex(video);
									if (index != -1) {
										View v = gallery.getChildAt(index-gallery.getFirstVisiblePosition());
										if (v != null) ((VideoLayout)v).setStatus();
									}
								}
							});
						}
					});
				}
				runOnUiThread(new Runnable() {	
					
					public void run() {
						// Setting the adapter is posted to the UI thread together with hiding the
						// overlay, so taps are only accepted once the gallery is filled.
						gallery.setAdapter(new AddImgAdp());
						closeProgressLayout();
					}
				});
				
			}
		});
    }

	protected void onDestroy() {
    	// The image loader is closed before the activity is torn down.
    	LazyLoader.getInstance().close();
    	
		super.onDestroy();
    	System.gc();
    	close=true;
    }
	
    
	/**
	 * Does nothing while the loading overlay is visible. Status 0 starts a free download or opens
	 * the payment dialog. Status 1 opens the video list at this video's paid position and closes
	 * this screen. Status 2 stops the current download. Status 3 restarts the download and then
	 * sets status 2.
	 */
	public void clickToVideo(Video video){
		if (downloadProgressLayout.getVisibility()!=View.VISIBLE){
			AppHelper.getInstance().btn_click();	
			if (video.getStatus() == 0) {
						
						if(video.isFree()) {
							downloadVideo(video);
						} else {
							showSelectBillingTypeDialog(video);
						}
					} 
			else if (video.getStatus() == 1) {
						
							Intent intent = new Intent(vDonwloadAct,VideoListAct.class); 
							int pos;
							pos = VideoManager.getInstance().getPosPaidVideo(video.getVideoId());
							intent.putExtra("select", pos);
							startActivity(intent);
							finish();
					} else if (video.getStatus()== 2){
						video.stopDownload();
					}else if (video.getStatus()==3){
						downloadVideo(video);
						video.setStatus(2);
					}
		}
	}

	/**
	 * Builds the callbacks for one video's download. Progress updates only trigger the video's
	 * status listener, which redraws its gallery cell. Begin and stop set the DOWNLOADING and
	 * PAUSE statuses directly, while completion sets DOWNLOADED on the UI thread and preloads the
	 * big image.
	 */
	public Video.VideoDownloadListener getDownListener(final Video vid) {
		return new Video.VideoDownloadListener() {
				
				public void updateProgress(int procent) {
					updateDownloadProgress(vid,procent);
				}
				
				public void endDownload() {
					LogManager.saveLog(vid.getVideoUrl()+" end download");		
					runOnUiThread(new Runnable() {
										
						public void run() {
							vid.setStatus(Video.DOWNLOADED);
							LazyLoader.getInstance().displayImage(vid.getImgBigUrl(),null);
							Toast.makeText(vDonwloadAct, "Видео скачано, просмотреть его вы можете в разделе Смотри",Toast.LENGTH_LONG).show();
						}
					});
					
				}
				
				public void error(final Exception e) {
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							// FileNotFoundException is tested first because it is a subclass of
							// IOException; reordering these checks would show the generic IO
							// message for a missing SD card.
							if(e instanceof FileNotFoundException)	{
								LogManager.saveLog(vid.getVideoUrl()+" -- FileNotFoundException "+e.getClass().getName());
								Toast.makeText(vDonwloadAct, "Не найдена SD-карта. Видео не может быть скачено", Toast.LENGTH_SHORT).show();
							} else {
								if(e instanceof IOException) {
									LogManager.saveLog(vid.getVideoUrl()+" -- IOException "+e.getClass().getName());
									Toast.makeText(vDonwloadAct, "Ошибка при загрузке видео", Toast.LENGTH_SHORT).show();
								} else {
									LogManager.saveLog(vid.getVideoUrl()+" -- Exception -- "+e.getMessage()+" "+e.getClass().getName());
									Toast.makeText(vDonwloadAct, e.getMessage()+" "+e.getClass().getName(), Toast.LENGTH_SHORT).show();
								}
							}	
						}
					});
				}
				
				public void beginDownload() {
					LogManager.saveLog(vid.getVideoUrl()+" begin download");					
					vid.setStatus(Video.DOWNLOADING);
				}
				public void stopDownload(){
					vid.setStatus(Video.PAUSE);
				}
			};
	}
	
	/**
	 * Any exception thrown while starting the download becomes a short generic toast. Errors that
	 * happen later arrive through the listener's error callback instead.
	 */
	public void downloadVideo(Video vid) {
			try{
				vid.downloadVideo(getDownListener(vid));
			}catch(Exception err){
				Toast.makeText(vDonwloadAct, "error", Toast.LENGTH_SHORT).show();
			}				
	}
	
	public void showException(final String message) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				Toast.makeText(vDonwloadAct, message, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * The overlay is hidden only when the fade-out ends, so clickToVideo keeps ignoring taps until
	 * the animation has finished.
	 */
	public void closeProgressLayout(){
		Animation anim= AnimationUtils.loadAnimation(vDonwloadAct, R.anim.fade_out_anim);
		downloadProgressLayout.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				downloadProgressLayout.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Only the first two payment rows do anything. Position 0 goes to market billing and position
	 * 1 opens the SMS dialog, and both close this dialog. Taps on the other rows leave it open.
	 */
	public void showSelectBillingTypeDialog(final Video video) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.billing_choise);
		dialog.setTitle("Способ оплаты");
		dialog.setCancelable(true);
		
		ListView listView = (ListView)dialog.findViewById(R.id.billing_choise_list_view);
		listView.setMinimumWidth(Resizer.getYFromProcent(40));
		final BillingTypesListAdapter adapter = new BillingTypesListAdapter(this,billingTypes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				switch(position) {
					case 0:
						clickToBuyMarket(video);
						dialog.dismiss();
						break;
					case 1:
						// The SMS code sent by the user is the video's SMS id followed by the
						// short device id, which lets the server-side code be tied to this device.
						String smsText = video.getSMSVideoId()+AppHelper.getInstance().getShortDeviceId();
						Dialog sms_dialog = createSMSDialog(smsText, video);
						sms_dialog.show();
						dialog.dismiss();
						break;
				}
			}
		});
		
		dialog.show();
	}

	public void click_btn_menu(View view){
		AppHelper.getInstance().btn_click();	
		finish();			
	}
	
	/**
	 * Each label keeps its layout text and gets the SMS number, the prefix plus the sms_text, and
	 * the price appended to it.
	 */
	private Dialog createSMSDialog(String sms_text, final Video video){
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.sms_window);
		dialog.setTitle("Отправка СМС");
		dialog.setCancelable(true);
			
		TextView txtSmsNumber = (TextView)dialog.findViewById(R.id.dialog_sms_number);
		txtSmsNumber.setText(txtSmsNumber.getText()+VideoManager.smsNumber);
		TextView txtSmsPrefix = ((TextView)dialog.findViewById(R.id.dialog_sms_prefix));
		txtSmsPrefix.setText(txtSmsPrefix.getText()+VideoManager.smsPrefix+sms_text);
		TextView txtSmsPrice = (TextView)dialog.findViewById(R.id.dialog_sms_price);
		txtSmsPrice.setText(txtSmsPrice.getText()+VideoManager.smsPrice);
		
		final EditText editCode = (EditText)dialog.findViewById(R.id.dialog_sms_code);
		
		Button  btnOK = (Button)dialog.findViewById(R.id.dialog_sms_btn_ok);
		Button btnCancel = (Button)dialog.findViewById(R.id.dialog_sms_btn_cancel);
		
		btnOK.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.getInstance().btn_click();
				Video vid = VideoManager.getInstance().checkSMSCode(editCode.getText().toString());
				// The entered code must resolve to the same video this dialog was opened for; a
				// code that is valid for another video is rejected as wrong. The dialog closes
				// either way.
				if(vid != null && video.equals(vid)) {
					videoPurchased(vid);
				} else {
					Toast.makeText(vDonwloadAct, "Неверный код", Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});
		
		btnCancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				AppHelper.getInstance().btn_click();
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	/**
	 * The percentage is not used; the call only makes the status listener refresh the video's
	 * gallery cell.
	 */
	public void updateDownloadProgress(Video video,int procent){
		Video.ChangeStatusListener sListener = video.getStatusListener();
		if (sListener != null) sListener.changeStatus();
	}
	
		
	private void showError(final String e) {
		runOnUiThread(new Runnable() {
			
			public void run() {
				Toast.makeText(vDonwloadAct,e, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Gallery adapter over VideoManager's video list; item and item id are both just the position.
	 */
	public class AddImgAdp extends BaseAdapter{
		
		public int getCount() {
			
			return VideoManager.getInstance().videos.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Video video  = VideoManager.getInstance().videos.get(position);
			VideoLayout l;
			// A recycled cell is rebound to the new video instead of being created again. Its
			// progress indicator is shown until the lazy loader reports that the thumbnail has
			// loaded.
			if (convertView==null){
				l = new VideoLayout(VideoDownloadAct.this, video);
			}else {
				l =(VideoLayout)convertView;
				l.setVideo(video);

			}
			l.getProgress().setVisibility(View.VISIBLE);
			final VideoLayout fl = l;

			LazyLoader.LazyListener listener = new LazyLoader.LazyListener() {
				
				// Image load errors are ignored, so a failed thumbnail keeps its progress
				// indicator visible.
				public void error(Exception e) {
					
				}
				public void load() {
					runOnUiThread(new Runnable() {
						
						public void run() {
							fl.setStatus();
							fl.getProgress().setVisibility(View.GONE);
						}
					});
				}
			};
			 
			 LazyLoader.getInstance().displayImage(video.getImgSmallUrl(), l.getImageView(),listener);
			return l;
		}
	    	 
	     }
	@Override
	public void finish() {
		super.finish();
	}
	
	protected void onPause() {
		super.onPause();
	}	

	
	/**
	 * Used for market purchases. It looks up the video by its in-app id, marks it paid with status
	 * 3 and then starts the download, so the download path runs exactly as it does for SMS
	 * purchases.
	 */
	private void videoPurchased(String market_item){
		Video v =VideoManager.getInstance().findVideoByInAppID(market_item);			
		v.setStatus(3);
		v.setPaid(true);
		videoPurchased(v);
	}

	/**
	 * Starts the download and then persists the paid-videos list. An IOException while saving is
	 * swallowed, so the download goes on even if the paid state is not written.
	 */
	private void videoPurchased(Video v){
		downloadVideo(v);
		try{
			VideoManager.getInstance().savePaidVideos(); 
		}catch(IOException e){}
	}
	
	/**
	 * If billing is supported and the item is not yet recorded as purchased, transactions are
	 * restored and the check is repeated before a new purchase is requested, so an earlier
	 * purchase is not bought twice. Any exception shows a generic error.
	 */
	public void clickToBuyMarket(Video video) {
		try{
			String market_item = video.getInAppID();
	
			if (checkBillingSupported()==BillingController.BillingStatus.SUPPORTED){
				Boolean purchased = BillingController.isPurchased(getApplicationContext(), market_item);
				if (!purchased){
					restoreTransactions();
					
					purchased = BillingController.isPurchased(getApplicationContext(), market_item);
					if (!purchased) requestPurchase(market_item);
					else{
						videoPurchased(market_item);
					}
				}
				else{
					videoPurchased(market_item);
				}
			}else{
				showError("Покупка через Маркет не поддерживается на данном устройстве");
			}
		}
		catch(Exception err){
			showError("Ошибка");
		}

	}

	
	@Override
	public byte[] getObfuscationSalt() {
		// placeholder, set the app's own salt
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}
	
	@Override
	public String getPublicKey() {
		// your public key
		return "YOUR_BASE64_PUBLIC_KEY";
	}

	@Override
	public void onBillingChecked(boolean supported) {

		
	}

	@Override
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		LogManager.saveLog("onPurchaseStateChanged "+itemId+" "+state.name());
		Video vid = VideoManager.getInstance().findVideoByInAppID(itemId);
		// Unknown items and videos already marked paid are ignored, so a repeated PURCHASED notice
		// does not start a second download.
		if(vid == null || vid.isPaid()) return;
		switch (state) {
			case PURCHASED:
				videoPurchased(itemId);
				break;
			// On a refund the download is stopped and the video is deleted by its id; if the
			// delete fails, its message is shown. States other than PURCHASED and REFUNDED are
			// ignored.
			case REFUNDED:
				vid.stopDownload(); //остановка закачки
				try {
					VideoManager.getInstance().deleteVideo(vid.getVideoId()); //удаление
				} catch (IOException e) {
					Toast.makeText(vDonwloadAct, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		LogManager.saveLog("onRequestPurchaseResponse "+itemId+" "+response.name());
	}

	/**
	 * Rows are inflated fresh on every call and convertView is not reused. The list is short and
	 * fixed, so the layout cost stays small.
	 */
	public final class BillingTypesListAdapter extends ArrayAdapter<BillingType> {

		private Activity context;
		private List<BillingType> billingTypes;
		
		public BillingTypesListAdapter(Activity context, List<BillingType> billingTypes) {
			super(context, R.layout.billing_item, billingTypes);
			this.context = context;
			this.billingTypes = billingTypes;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View rowView = null;
			LayoutInflater inflater=this.context.getLayoutInflater();
		    rowView=inflater.inflate(R.layout.billing_item, parent, false);
		    final TextView label = (TextView) rowView.findViewById(R.id.text_item);
		    label.setText(billingTypes.get(position).title);
		    
		    ImageView icon = (ImageView) rowView.findViewById(R.id.icon_item);
		    icon.setImageResource(billingTypes.get(position).imgRes);
		    // Rows after position 1 get a white background and grey text. These match the entries
		    // that the payment dialog's click handler does not act on.
		    if(position > 1 ) {
		    	((LinearLayout)rowView.findViewById(R.id.billing_choise_layout)).setBackgroundColor(Color.WHITE);
		    	label.setTextColor(Color.GRAY);
		    }
		
		    return rowView;
		}
	}
}
