/*
 * Shows one notification group's messages as a reversed chat list, with the newest message at
 * adapter position 0. Older messages come from MessageStore a page at a time through
 * LoadMessagesTask as the user scrolls back. New messages arrive on the event bus in onChatMessage
 * and are inserted at position 0. sendReply pushes typed or quick-reply text through the
 * application, then posts and stores it as a message titled "me". A bottom sheet holds a grid of
 * the group's images, which LoadImagesTask loads into imageItems for ImageGridAdapter. groupId,
 * pageIndex and the adapter's items are shared state: onNewIntent resets them when another group
 * is opened, and LoadMessagesTask compares its saved group id so that a page for the old group is
 * dropped.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.adapter.ConversationAdapter;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.model.ChatMessage;
import com.dorteto.minialimi.model.ChatMessage2;
import com.dorteto.minialimi.model.ImageItem;
import com.dorteto.minialimi.utils.CircleImageView;
import com.dorteto.minialimi.utils.MyBottomSheetBehavior;
import com.dorteto.minialimi.utils.PhotoViewActivity;
import com.dorteto.minialimi.utils.PhotoViewPagerActivity;
import com.dorteto.minialimi.utils.RecyclerItemClickListener;
import com.dorteto.minialimi.utils.SoftKeyboardDectectorView;
import com.dorteto.minialimi.utils.Toaster;
import com.squareup.otto.Subscribe;
import com.easyandroidanimations.library.e;
import com.easyandroidanimations.library.f;
import com.gc.materialdesign.b.c;
import com.google.android.gms.analytics.Tracker;
import com.nightonke.boommenu.BoomMenuButton;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Activity for a single group conversation. It implements the navigation listener, but
 * onNavigationItemSelected handles no item and always returns false.
 */
public class ConversationActivity extends ADActivity implements
        NavigationView.OnNavigationItemSelectedListener {
	/**
	 * False until the first LoadMessagesTask result is applied. The scroll listener needs it true
	 * before paging. onNewIntent leaves it true, so after a group switch the scroll to the newest
	 * message comes from scrollToTopPending instead.
	 */
	private boolean initialLoadDone = false;
	private boolean pendingFlag = false;
	/**
	 * Reset to true by onNewIntent, so a newly opened group can page again.
	 */
	private boolean hasMoreMessages = true;
	/**
	 * Number of the next page to request. Each LoadMessagesTask takes the current value and
	 * increments it when the task is constructed, so the first load asks for page 0 and the next
	 * for page 1.
	 */
	private int pageIndex = 0;
    private BootstrapButton sendButton;

	private EditText messageInput;
	private LinearLayout emptyLayout = null;
	private StatusBarNotification groupNotification = null;
	private MiniApplication app;
	private SharedPreferences preferences;
	private String packageName;
	private AVLoadingIndicatorView loadingIndicator;
	private CircleImageView appIconView;
	/**
	 * App icon of the group's package, saved with each sent reply. It stays null when the package
	 * is not installed.
	 */
	private Drawable senderIcon = null;
	/**
	 * Built from the launcher icon in onCreate and saved together with senderIcon for replies.
	 */
	private Drawable defaultIcon = null;
	private RequestManager glideManager;
	private int iconWidth;
	private int iconHeight;
	private LinearLayoutManager layoutManager;
	private RecyclerView messageList;
	private PackageManager packageManager = null;
	private ConversationAdapter messageAdapter;
	private String groupName;
	private TextView titleView;
	private LinearLayout newMessageLayout = null;
	private LinearLayout downLayout = null;
	private ImageView newMessageIcon = null;
	private TextView newMessageTitle = null;
	private TextView newMessageContent = null;
	/**
	 * When true, backing out also brings MainActivity forward with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean fromService = false;
	/**
	 * Set by onNewIntent so that the next page applied after a group switch scrolls to position 0.
	 * That page's onPostExecute clears it again.
	 */
	private boolean scrollToTopPending = false;
	
	private BottomSheetBehavior<View> bottomSheetBehavior;
	/**
	 * Tells the image button whether the grid is current. It is cleared whenever an image message
	 * is loaded or arrives, and by a group switch, so the next tap reloads the grid.
	 */
	private boolean imagesLoaded = false;
	private View bottomSheetView;
	private RecyclerView imageGridView;
	private ImageGridAdapter imageGridAdapter;
	private TextView bottomTitle;
	/**
	 * Image paths in grid order, passed whole to PhotoViewPagerActivity together with the tapped
	 * position. It is null when the group has no images.
	 */
	private String[] imagePaths;
	private View dummyView;
	private BoomMenuButton boomMenuButton;
	/**
	 * Shown only when countDistinctTitles for the group is greater than 1. The text shows that
	 * count.
	 */
	private LinearLayout unreadCountLayout;
	private TextView unreadCountView;
	/**
	 * Stays -1 when the intent has no "groupid" extra. Only ids above 0 are marked read.
	 */
	private int groupId;
	private Tracker tracker;
	
	@SuppressLint("HandlerLeak")
	private Handler scrollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && messageList != null) {
				messageList.scrollToPosition(0);
			}
			
		}
		
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Starts false, so scrolling cannot page before the first LoadMessagesTask has finished.
	 */
	private boolean canLoadMore = false;

    /**
     * Backing list of ImageGridAdapter. It is only cleared and refilled in place, so the adapter
     * keeps reading the same list object.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
    
    /**
     * Reuses this activity for another group. An intent for the group already shown changes
     * nothing, so the scroll position and loaded pages are kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        
        // A missing extra gives -1, which counts as a switch whenever a real group was open.
        int newId = intent.getIntExtra("groupid", -1);
        if(newId != groupId) {
            groupId = newId;
            groupName = intent.getStringExtra("groupname");
            packageName = intent.getStringExtra("packagename");
            fromService = intent.getBooleanExtra("fromService", false);
            // Only positive ids are marked read. The launcher badge count is set to 0 for the
            // whole app.
            if(groupId > 0) {
                MessageStore.getInstance().markGroupRead(groupId);
                ShortcutBadger.applyCount(app, 0);
            }
            if (titleView != null) {
                titleView.setText(groupName);
    
            }
            if (messageAdapter.items != null) {
                messageAdapter.items.clear();
            }
            
    
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
            if (appIconView != null) {
                try {
                    appIconView.setImageDrawable(packageManager
                            .getApplicationIcon(packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // pageIndex and groupId must be updated before the LoadMessagesTask below is built,
            // because the task reads both when it is constructed.
            pageIndex = 0;
            hasMoreMessages = true;
            scrollToTopPending = true;
            
            // Hides the preview banner left over from the previous group.
            newMessageLayout.setVisibility(View.GONE);
            // Runs after packageName and groupName are replaced, because it looks up the
            // notification under those two values.
            updateReplyControls();
            // Forces the next image-button tap to load the new group's images.
            imagesLoaded = false;
            if(imageItems != null) {
                imageItems.clear();
            }
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            if (imageGridAdapter != null) {
                imageGridAdapter.notifyDataSetChanged();
            }
            // The new task captures the new groupId. A task still running for the previous group
            // then finds a different groupId in onPostExecute and discards its rows.
            new LoadMessagesTask().execute();
            // Same badge rule as in onCreate: shown only when the count is above 1.
            int key = MessageStore.getInstance().countDistinctTitles(groupId);
            if (key > 1) {
                unreadCountView.setText(key + "");
                unreadCountLayout.setVisibility(View.VISIBLE);
            } else {
                unreadCountLayout.setVisibility(View.GONE);
            }
        }
    }

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conversation_activity);
		setFinishOnTouchOutside(true);
		app = (MiniApplication) getApplication();
		tracker = app.getTracker();
		this.glideManager = Glide.with(this);
		// 150 dp converted to pixels by the application's dpToPx.
		iconWidth = app.dpToPx(150);
		iconHeight = app.dpToPx(150);
		groupId = getIntent().getIntExtra("groupid", -1);
		groupName = getIntent().getStringExtra("groupname");
		packageName = getIntent().getStringExtra("packagename");
		fromService = getIntent().getBooleanExtra("fromService", false);
		
		if(groupId > 0) {
			MessageStore.getInstance().markGroupRead(groupId);
			ShortcutBadger.applyCount(app, 0);
		}
		
		loadAdForView(MiniApplication.maxRetries,
				R.id.ad_banner_layout);
		setFinishOnTouchOutside(false);

		boomMenuButton = (BoomMenuButton) findViewById(R.id.boom);
		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicator);

		titleView = (TextView) findViewById(R.id.tv_list_title);
		titleView.setText(groupName);

		// Reverse layout with stack-from-end draws adapter position 0 at the bottom. The items
		// list is therefore newest-first, and scrollToPosition(0) shows the newest message.
		layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setStackFromEnd(true);
		layoutManager.setReverseLayout(true);
		messageList = (RecyclerView) findViewById(R.id.noti_list);
		preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
		// The list background comes from the "color" preference, with #656D78 as the default.
		messageList.setBackgroundColor(preferences.getInt("color", Color.parseColor("#656D78")));
		messageList.setHasFixedSize(true);
		messageList.setLayoutManager(layoutManager);
		messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {

		    @Override
		    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		        super.onScrolled(recyclerView, dx, dy);
		        	// getItemCount gives all items in the adapter, not only the visible ones.
		        	// Because of the reverse layout, findFirstVisibleItemPosition counts back from
		        	// the newest message, so the ratio of the two measures how far back the user
		        	// has scrolled.
		        	int visibleItemCount = recyclerView.getLayoutManager().getItemCount();
		        	int lastVisibleItem = ((LinearLayoutManager) recyclerView
		        	        .getLayoutManager()).findFirstVisibleItemPosition();
		        	// Load the next page once half of the loaded messages have been scrolled past
		        	if (hasMoreMessages) {
		        		if (canLoadMore && initialLoadDone) {
		        			if ((float) lastVisibleItem / visibleItemCount > 0.5) {
		        				// canLoadMore is cleared before the task starts and only set again
		        				// in onPostExecute, so further scroll events cannot start a second
		        				// page load. For example, lastVisibleItem 11 with visibleItemCount
		        				// 20 gives 0.55 and triggers a load. Once a page comes back with
		        				// zero rows, hasMoreMessages stays false for this group.
		        				canLoadMore = false;
		        				new LoadMessagesTask().execute();
		        			}
		        		}
		        	}
		        	// Position 0 means the newest message is on screen, so neither banner is
		        	// needed.
		        	if(lastVisibleItem == 0) {
                        newMessageLayout.setVisibility(View.GONE);
		        		downLayout.setVisibility(View.GONE);
                    }
		            // Shows the scroll-down button once more than 20% of the loaded messages lie
		            // below the view and no banner is already up. For example, a first visible
		            // position of 5 out of 20 gives 0.25, which shows the button.
		            if (((float) lastVisibleItem / visibleItemCount) > 0.2 && newMessageLayout.getVisibility() != View.VISIBLE && downLayout.getVisibility() != View.VISIBLE) {
		            	downLayout.setVisibility(View.VISIBLE);
		            }

		    }
		});
		// A tap opens PhotoViewActivity only for view types 2 and 4. Those are the types given to
		// messages that have a non-empty image path.
		messageList
		        .addOnItemTouchListener(new RecyclerItemClickListener(
		                ConversationActivity.this,
		                messageList,
		                new RecyclerItemClickListener.OnItemClickListener() {

		                    @Override
		                    public void onItemClick(View v, int position) {

		                    	if(position < 0 || messageAdapter.items == null || messageAdapter.items.size() < 1) return;
		                    	
		                        if (messageAdapter.items.get(position)
		                                .getViewType() == 2
		                                || messageAdapter.items.get(position)
		                                .getViewType() == 4) {

		                            Intent cameraIntent = new Intent(ConversationActivity.this,
		                                    PhotoViewActivity.class);
		                            cameraIntent.putExtra("filepath", ""
		                                    + messageAdapter.items
		                                    .get(position).getImagePath());
		                            startActivity(cameraIntent);
		                        } 
		                    }

		                    @Override
		                    public void onItemLongClick(View view, int position) {

		                    }
		                }));

      BootstrapButton removeButton = (BootstrapButton) findViewById(R.id.bt_remove);
      removeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              c alert = new c(
                      ConversationActivity.this, getString(R.string.delete_room_title),
                      getString(R.string.delete_room_content));
              alert.a(getString(R.string.cancel), new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                  }
              });

              alert.a(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Stores false under the group name in preferences, which is the key
                      // sendReply reads for groupSaved. It then deletes the group from
                      // MessageStore, empties the list and returns groupid 0 to the caller before
                      // finishing.
                      SharedPreferences.Editor editor = preferences.edit();
                      editor.putBoolean(groupName, false);
                      // commit writes the preference synchronously, before the group rows are
                      // deleted.
                      editor.commit();
                      MessageStore.getInstance().deleteGroup(groupId);
                      messageAdapter.items.clear();
                      messageAdapter.notifyDataSetChanged();
                      Intent intent = new Intent();
                      intent.putExtra("groupid", 0);

                      setResult(RESULT_OK, intent);
                      finish();
                  }
              });
              alert.show();

          }
      });
      // Shows the icon of the group's app. A tap either fires the stored notification's content
      // intent or opens the app's launch intent.
      appIconView = (CircleImageView) findViewById(R.id.bt_move);
      appIconView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              if (groupNotification != null) {
                  c alert = new c(
                          ConversationActivity.this, getString(R.string.go_room_title),
                          getString(R.string.go_room_content));
                  alert.a(getString(R.string.cancel),
                          new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                              }
                          });
                  alert.a(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // If sending the notification's content intent throws, the app's launch
                          // intent is tried instead. Any failure of that fallback is swallowed.
                          try {
                              groupNotification.getNotification().contentIntent
                                      .send();
                          } catch (Exception e) {
                              e.printStackTrace();

                              try {
                                  Intent launchIntent = getPackageManager()
                                          .getLaunchIntentForPackage(
                                                  packageName);
                                  startActivity(launchIntent);
                              } catch (Exception e2) {
                              }
                          }

                      }
                  });
                  alert.show();
              } else {
                  // Without a stored notification, the app is launched directly. Any exception
                  // from this shows the launch_app_fail toast.
                  try {
                      Intent launchIntent = getPackageManager()
                              .getLaunchIntentForPackage(packageName);
                      startActivity(launchIntent);
                  } catch (Exception e) {
                      Toaster.showCustomToast(app, getString(R.string.launch_app_fail), Toast.LENGTH_SHORT);
                  }
              }
          }
      });
      // getApplicationIcon throws NameNotFoundException when the package is not installed. In that
      // case the view keeps its previous image.
      packageManager = getPackageManager();
      try {
          Drawable appIcon = packageManager
                  .getApplicationIcon(packageName);
          appIconView.setImageDrawable(appIcon);
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
      
      
      bottomSheetView = findViewById(R.id.bottom_sheet);
		bottomSheetBehavior = MyBottomSheetBehavior.from(bottomSheetView);
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				if(newState == BottomSheetBehavior.STATE_HIDDEN) {
					new f(dummyView).a(150L).a();
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
			}
		});
		// The close button and a tap on dummyView both hide the sheet, each setting it hideable
		// first.
		findViewById(R.id.btGridClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomSheetBehavior.setHideable(true);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			}
		});
		dummyView = findViewById(R.id.dummyLayout);
		dummyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomSheetBehavior.setHideable(true);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			}
		});
		// dummyView starts gone and is only animated when the sheet opens.
		dummyView.setVisibility(View.GONE);
		bottomTitle = (TextView) findViewById(R.id.bottom_title);
		imageGridView = (RecyclerView) findViewById(R.id.gridView);

        // The image grid has three columns.
        imageGridView.setLayoutManager(new GridLayoutManager(this, 3));

		// The sheet starts hidden and only opens from the image button.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

		// Opens the sheet collapsed and loads images only when imagesLoaded is false. Afterwards
		// the same wearable-app package check as the send button runs, and a missing package
		// brings up the reply_error strings with a store link.
		BootstrapButton imageButton = (BootstrapButton) findViewById(R.id.btImg);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imagesLoaded) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					new e(dummyView).a(200L).a();
				} else {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					new e(dummyView).a(200L).a();
					new LoadImagesTask().execute();
				}
				try {
		            packageManager.getPackageInfo(
		                    "com.google.android.wearable.app",
		                    PackageManager.GET_META_DATA);
		        } catch (PackageManager.NameNotFoundException e) {
		            c alert = new c(
		                    ConversationActivity.this,
		                    getString(R.string.reply_error_title),
		                    getString(R.string.reply_error_content));
		            alert.a(getString(R.string.cancel), new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                }
		            });
		            alert.a(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent intent = new Intent(Intent.ACTION_VIEW);
		                    intent.setData(Uri
		                            .parse("market://details?id=com.google.android.wearable.app"));
		                    startActivity(intent);
		                }
		            });
		            alert.show();
		        
		        }
			}
		});
		messageInput = (EditText) findViewById(R.id.etSend);
		messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		sendButton = (BootstrapButton) findViewById(R.id.btSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Replies need API level above 19 (KITKAT). Older devices only get the
                // not_available_reply toast.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					try {
						// Replying relies on the Android Wear app being installed
						packageManager.getPackageInfo(
								"com.google.android.wearable.app",
								PackageManager.GET_META_DATA);

						// Input is trimmed, so whitespace-only text shows the empty_message toast
						// instead of being sent.
						String msg = messageInput.getText().toString().trim();
						if (!"".equals(msg)) {
							sendReply(msg);
						} else {
							Toaster.showCustomToast(ConversationActivity.this,
									getString(R.string.empty_message), Toast.LENGTH_SHORT);
						}

					} catch (PackageManager.NameNotFoundException e) {

						c alert = new c(
								ConversationActivity.this,
								getString(R.string.reply_error_title),
								getString(R.string.reply_error_content));
						alert.a(getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								});

						alert.a(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.google.android.wearable.app"));
								startActivity(intent);	
							}
						});
						alert.show();
					}
				} else {
					Toaster.showCustomToast(ConversationActivity.this,
							getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
				}
			}
		});
		sendButton.setText(getString(R.string.send));

        // Reply controls start enabled only when the application holds a notification for this
        // group; see updateReplyControls.
        updateReplyControls();

        // senderIcon stays null when the group's package is not installed. It is still passed to
        // saveImage in sendReply.
        packageManager = getPackageManager();
		try {
			senderIcon = packageManager
					.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		defaultIcon = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher));
		// A full-size detector view is added over the content. When it reports the soft keyboard
		// as shown, the list jumps to the newest message.
		SoftKeyboardDectectorView softKeyboardDecector = new SoftKeyboardDectectorView(
				this);
        addContentView(softKeyboardDecector, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

		softKeyboardDecector.setOnShownKeyboard(new SoftKeyboardDectectorView.OnShownKeyboardListener() {

            @Override
            public void onKeyboardShown() {
                messageList.scrollToPosition(0);

            }
		});
		softKeyboardDecector
		        .setOnHiddenKeyboard(new SoftKeyboardDectectorView.OnHiddenKeyboardListener() {

		            @Override
		            public void onKeyboardHidden() {

		            }
		        });
		// Preview banner for a new message that arrives while the user is scrolled back. Tapping
		// it hides it and jumps to the newest message.
		newMessageLayout = (LinearLayout) findViewById(R.id.new_message_layout);

		newMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMessageLayout.setVisibility(View.GONE);
                messageList.scrollToPosition(0);
            }
        });
		newMessageIcon = (ImageView) findViewById(R.id.ivNew);
		newMessageTitle = (TextView) findViewById(R.id.tvNewTitle);
		newMessageContent = (TextView) findViewById(R.id.tvNewContent);
		newMessageLayout.setVisibility(View.GONE);
		
		// Scroll-down button shown by the scroll listener. Tapping it hides it and jumps to the
		// newest message.
		downLayout = (LinearLayout) findViewById(R.id.down_layout);

		downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	downLayout.setVisibility(View.GONE);
                messageList.scrollToPosition(0);
            }
        });
		downLayout.setVisibility(View.GONE);
		Drawable[] subActivityDrawables = new Drawable[4];
        
        subActivityDrawables[0] = ContextCompat.getDrawable(this, R.drawable.icon2);
        subActivityDrawables[1] = ContextCompat.getDrawable(this, R.drawable.icon1);
        subActivityDrawables[2] = ContextCompat.getDrawable(this, R.drawable.icon3);
        subActivityDrawables[3] = ContextCompat.getDrawable(this, R.drawable.icon4);
        
		// Four quick-reply icons in the same order as replyTexts, so menu index i sends
		// replyTexts[i].
		final Drawable[] subButtonDrawables = new Drawable[4];
        int[] drawablesResource = new int[]{
                R.drawable.icon2,
        		R.drawable.icon1,
        		R.drawable.icon3,
        		R.drawable.icon4
        };
        for(int i = 0 ; i < subButtonDrawables.length ; i++)
            subButtonDrawables[i] = ContextCompat.getDrawable(this, drawablesResource[i]);
        
		// Quick-reply texts come from the preferences fast_reply_msg_1 to fast_reply_msg_4, each
		// with a built-in default.
		final String[] replyTexts = new String[] { preferences.getString("fast_reply_msg_1",
                "\uc751"),
		        preferences.getString("fast_reply_msg_2", "\uadf8\ub798"),
		        preferences.getString("fast_reply_msg_3", "\u314b\u314b\u314b"), preferences.getString("fast_reply_msg_4",
                "\u3147\u3147") };

        final String[] subButtonTexts = replyTexts;
        // Each row pairs a base color in column 1 with a value computed from it into column 0.
        // There is one row per quick reply.
        final int[][] subButtonColors = new int[subButtonTexts.length][2];
        subButtonColors[0][1] = Color.parseColor("#607D8B");
        subButtonColors[0][0] = com.nightonke.boommenu.e.a().c(subButtonColors[0][1]);
        subButtonColors[1][1] = Color.parseColor("#E91E63");
        subButtonColors[1][0] = com.nightonke.boommenu.e.a().c(subButtonColors[1][1]);
        subButtonColors[2][1] = Color.parseColor("#03A9F4");
        subButtonColors[2][0] = com.nightonke.boommenu.e.a().c(subButtonColors[2][1]);
        subButtonColors[3][1] = Color.parseColor("#FF9800");
        subButtonColors[3][0] = com.nightonke.boommenu.e.a().c(subButtonColors[3][1]);
        // The quick-reply menu is built in a Runnable posted to boomMenuButton with a 1 ms delay,
        // so it runs on the UI thread after onCreate returns.
        boomMenuButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                new BoomMenuButton.b()
                        .a(subButtonDrawables, subButtonColors, subButtonTexts)
                        .a(com.nightonke.boommenu.b.b.HAM)
                        .a(com.nightonke.boommenu.b.a_2.PARABOLA)
                        .a(com.nightonke.boommenu.b.f.HAM_4_1)
                        .a(com.nightonke.boommenu.e.a().a(2.0F), com.nightonke.boommenu.e.a().a(2.0F))
                        .a(new BoomMenuButton.d() {
                            @Override
                            public void a(int index) {
                            	// The selected index picks the matching replyTexts entry. Whether
                            	// the reply goes out is decided by app.sendReply inside sendReply.
                            	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                    sendReply(replyTexts[index]);
                            	} else {
                        			Toaster.showCustomToast(ConversationActivity.this,
                        					getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
                        		}
                            }
                        }).a(boomMenuButton);
            }
        }, 1L);
        
		

        // Create the list adapter and attach it to the message list
        if (messageAdapter == null) {
            messageAdapter = new ConversationAdapter(ConversationActivity.this, app, glideManager);
            messageList.setAdapter(messageAdapter);
        }

		// First page load. It must come after the adapter is created, because the task reads
		// messageAdapter.items in its field initializers.
		new LoadMessagesTask().execute();
		// Registration lets onChatMessage receive posted ChatMessage2 items. It is undone in
		// onDestroy.
		EventBus.getInstance().register(this);
		BusEvent evt = new BusEvent();
		evt.setType(2);
		evt.setValue(-1);
		evt.setItem(null);
		EventBus.getInstance().post(evt);
		
		// On API 19 and below the whole send area is hidden.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			findViewById(R.id.send_layout).setVisibility(View.GONE);
		}
		
		unreadCountView = (TextView) findViewById(R.id.tv_count);
		unreadCountLayout = (LinearLayout) findViewById(R.id.layout_count);
		// Counts distinct titles in the group. The badge is shown only when the count is above 1.
		int key = MessageStore.getInstance().countDistinctTitles(groupId);
		if(key > 1) {
			unreadCountView.setText(key+"");
			unreadCountLayout.setVisibility(View.VISIBLE);
		} else {
			unreadCountLayout.setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public void onBackPressed() {
		// Back closes an expanded or collapsed bottom sheet first. Next it goes to boomMenuButton
		// when b() returns true. Only then does it leave the activity.
		if (bottomSheetView != null && (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            if (boomMenuButton != null && boomMenuButton.b()) {
                boomMenuButton.c();
            } else {
            	// Opened from the service, so MainActivity is brought forward with CLEAR_TOP and
            	// the "front_ad" extra set to false.
            	if(fromService) {
	
				Intent intent = new Intent(ConversationActivity.this, MainActivity.class);
				intent.putExtra("front_ad", false);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
                }
            	
            	// Marks the group read again, so messages that arrived during the visit are
            	// cleared as well.
            	if(groupId > 0) {
                    MessageStore.getInstance().markGroupRead(groupId);
                    ShortcutBadger.applyCount(app, 0);
                }
           	 	// Returns the viewed group id to the caller. The delete path returns 0 instead.
           	 	Intent intent = new Intent();
                intent.putExtra("groupid", groupId);

                setResult(RESULT_OK, intent);
            	finish();
            }
        }
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sends a screen-view hit named ConversationActivity to the analytics tracker on every
		// resume.
		tracker.setScreenName("ConversationActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onDestroy() {
		// Clears Glide's memory cache and unregisters from the bus, so no more ChatMessage2 posts
		// reach this activity.
		Glide.get(this).clearMemory();
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Each instance loads exactly one page. Constructing a task already advances pageIndex, so the
	 * task must be built on the UI thread and then executed once.
	 */
	public class LoadMessagesTask extends AsyncTask<Boolean, Void, ArrayList<ChatMessage>> {
		// The group, the page and the last shown row are taken on the UI thread when the task is
		// made. The rows are collected apart and join the adapter in onPostExecute, unless another
		// group has been opened meanwhile.
		private final int loadGroupId = groupId;
		private final int loadPage = pageIndex++;
		/**
		 * The oldest message currently shown, which is the last entry of the newest-first list. It
		 * is null when the list is empty.
		 */
		private final ChatMessage lastShown = messageAdapter.items.isEmpty() ? null
				: messageAdapter.items.get(messageAdapter.items.size() - 1);
		/**
		 * True only when the cursor exists and has zero rows. A null cursor leaves it false, so
		 * hasMoreMessages stays true.
		 */
		private boolean emptyPage = false;

		@Override
		protected void onPreExecute() {
            loadingIndicator.b();
		}

		@Override
		protected ArrayList<ChatMessage> doInBackground(Boolean... params) {
		    Cursor cursor = null;
		    // rows starts with the last shown row, so a run of one sender can carry over the page
		    // boundary; it is taken off again before the rows are handed on.
		    ArrayList<ChatMessage> rows = new ArrayList<ChatMessage>();
		    if (lastShown != null) {
		        rows.add(lastShown);
		    }
			cursor = MessageStore.getInstance().getMessages(loadPage, loadGroupId);

			if (cursor != null && cursor.getCount() == 0) {
				emptyPage = true;
			}

			if (cursor != null && cursor.moveToFirst()) {
				do {
					ChatMessage msg = new ChatMessage();
					// Column order used here: 0 title, 1 text, 2 time text, 3 package, 4
					// timestamp, 5 group key, 6 view type, 7 image path.
					String title = cursor.getString(0);
					String groupKey = cursor.getString(5);
					msg.setTitle(title);
					msg.setGroupKey(groupKey);
					msg.setText(cursor.getString(1));
					msg.setTimeText(cursor.getString(2));
					String rowPackage = cursor.getString(3);
					msg.setPackageName(rowPackage);
					long date = cursor.getLong(4);
					msg.setTimestamp(date);
					String image = cursor.getString(7);
					msg.setImagePath(image);
					// An empty image path marks a text row, whose view type comes from column 6.
					// Any other path marks an image row with type 2.
					if ("".equals(image)) {
						msg.setViewType(cursor.getInt(6));
						// Mark the previous message as a continuation when the same sender repeats
						if(rows.size() > 0) {
                            // Rows titled "me" never merge. For other rows, a match needs the same
                            // title and the same getTimeGroup. The row collected just before
                            // becomes 3 if it is text or 4 if it is an image, and the current row
                            // keeps its own type. In a run of three matching rows, the first two
                            // change and the third keeps its type.
                            if(!msg.getTitle().equals("me")) {
                                // When rows holds only lastShown, prev is that object itself, so a
                                // match changes the view type of a message already in the adapter.
                                ChatMessage prev = rows.get(rows.size()-1);
                                if (msg.getTitle().equals(prev.getTitle())
                                        && (msg.getTimeGroup() == prev.getTimeGroup())) {
                                	if("".equals(rows.get(rows.size() - 1).getImagePath())) {
                                		rows.get(rows.size() - 1).setViewType(3);
                                	} else {
                                		rows.get(rows.size() - 1).setViewType(4);
                                	}
                                }
                            }
                        }
					} else {
						// An image row means the grid may be missing this image.
						imagesLoaded = false;
						msg.setViewType(2);
						if(rows.size() > 0) {
                            if (!msg.getTitle().equals("me")) {
                                ChatMessage prev = rows.get(rows.size() - 1);
                                if (msg.getTitle().equals(prev.getTitle())
                                        && (msg.getTimeGroup() == prev.getTimeGroup())) {
                                    if ("".equals(rows
                                            .get(rows.size() - 1).getImagePath())) {
                                        rows
                                                .get(rows.size() - 1).setViewType(3);
                                    } else {
                                        rows
                                                .get(rows.size() - 1).setViewType(4);
                                    }
                                }
                            }
                        }
					}
					msg.setSelected(false);
					// Icons are cached by title plus package, so each key is decoded from Base64
					// at most once. A null or empty stored icon leaves no entry, and the lookup is
					// repeated for the next row with that key.
					if (messageAdapter.drawableCache.get(title + rowPackage) == null) {
					    Drawable drawable = decodeBase64Drawable(MessageStore
						        .getInstance().getIcon(title + rowPackage));
					    if (drawable != null) {
					        messageAdapter.drawableCache.put(
					                title + rowPackage, drawable);
						}

					}

					// Rows are only collected here; the adapter gets them in onPostExecute.
					rows.add(msg);
				} while (cursor.moveToNext());
			}
			
			if(cursor != null)
				cursor.close();
			// Removes lastShown again so it is not added to the adapter twice.
			if (lastShown != null) {
				rows.remove(0);
			}
			return rows;
		}

		@Override
        protected void onPostExecute(ArrayList<ChatMessage> result) {
			// Drops the page when another group was opened while this task ran.
			if (loadGroupId != groupId) {
				return;
			}
			if (emptyPage) {
				hasMoreMessages = false;
			}
			// The older page is appended at the end of the list, which is the top of the screen.
			messageAdapter.items.addAll(result);
			if (!initialLoadDone) {
				initialLoadDone = true;
				
				messageAdapter.notifyDataSetChanged();
				
				// The first page always jumps to the newest message.
				messageList.scrollToPosition(0);
			} else {
				messageAdapter.notifyDataSetChanged();
				if(scrollToTopPending) {
					messageList.scrollToPosition(0);
					scrollToTopPending = false;
				}
				
			}

            loadingIndicator.a();
			// Paging is allowed again only after this page has been applied.
			canLoadMore = true;

		}
	}

	/**
	 * Formats the current time as an AM/PM marker followed by a 12-hour time. The Korean locale is
	 * used when the default language is "ko", otherwise the US locale. For example, 13:05 in the
	 * US locale gives "PM 01:05". sendReply stores this text with each reply.
	 */
	private String formatCurrentTime() {
        long millis = System.currentTimeMillis();
        Date date = new Date(millis);
        Calendar receivedDate = Calendar.getInstance();
        receivedDate.setTimeInMillis(millis);
		String lang = Locale.getDefault().getLanguage();
		SimpleDateFormat sdf;
		switch (lang) {
		case "ko":
            sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
			break;
		default:
            sdf = new SimpleDateFormat("a hh:mm", Locale.US);
			break;
		}

        String formattedDate = sdf.format(date);
        return formattedDate;
    }

	/**
	 * Returns null for a null or empty string. Otherwise it decodes the Base64 text to bytes and
	 * wraps the bitmap decoded from them in a BitmapDrawable.
	 */
	private Drawable decodeBase64Drawable(String imageData) {
		if (imageData == null || imageData.equals("")) {
			return null;
		}
		byte[] imageByteArray = Base64.decode(imageData.getBytes(),
                Base64.DEFAULT);

		Bitmap bmp = BitmapFactory.decodeByteArray(imageByteArray, 0,
		        imageByteArray.length);
		Drawable drawable = new BitmapDrawable(getResources(), bmp);
		return drawable;
	}

	/**
	 * A timestamp of 0 gives an empty string. A timestamp from today, judged by matching day,
	 * month and year, gives "a hh:mm". Any other day gives "MM/dd", a line break, then "a hh:mm".
	 * For example, a message from March 2 at 09:30 read on March 3 in the US locale gives "03/02",
	 * a new line and "AM 09:30".
	 */
	private String formatMessageTime(long timestamp) {
        if (timestamp == 0)
            return "";

        Calendar createdDate = Calendar.getInstance();
        createdDate.setTimeInMillis(timestamp);

        int day1 = createdDate.get(Calendar.DAY_OF_MONTH);
        int month1 = createdDate.get(Calendar.MONTH);
        int year1 = createdDate.get(Calendar.YEAR);

        Calendar now = Calendar.getInstance();
        int day2 = now.get(Calendar.DAY_OF_MONTH);
        int month2 = now.get(Calendar.MONTH);
        int year2 = now.get(Calendar.YEAR);

        // Adding 1 to both months does not change the comparison.
        boolean sameDay = (day1 == day2 && month1 + 1 == month2 + 1 && year1 == year2);
        Date date = new Date(timestamp);
        SimpleDateFormat sdf;
        if (sameDay) {
            String lang = Locale.getDefault().getLanguage();
            switch (lang) {
            case "ko":
                sdf = new SimpleDateFormat("a hh:mm", Locale.KOREA);
                break;
            default:
                sdf = new SimpleDateFormat("a hh:mm", Locale.US);
                break;

            }
        } else {
            String lang = Locale.getDefault().getLanguage();
            switch (lang) {
            case "ko":
                sdf = new SimpleDateFormat("MM/dd\na hh:mm", Locale.KOREA);
                break;
            default:
                sdf = new SimpleDateFormat("MM/dd\na hh:mm", Locale.US);
                break;

            }
        }

        String ret = sdf.format(date);
        return ret;

    }

	/**
	 * The reply is keyed by package and group name joined with "_", the same key
	 * updateReplyControls uses to find the notification. Only a successful send is posted and
	 * stored. The input is cleared and the list jumps to the newest message either way.
	 */
	private void sendReply(String msg) {
		boolean ok = app.sendReply(packageName+"_"+groupName, msg);
		if (ok) {
            ChatMessage2 chatMessage = new ChatMessage2();
            chatMessage.setGroupId(groupId);
            chatMessage.setGroupName(groupName);
            chatMessage.setIncoming(false);
            chatMessage.setText(msg);
            chatMessage.setTimestamp(System.currentTimeMillis());
            chatMessage.setPackageName(packageName);
            chatMessage.setTitle("me");
            chatMessage.setImagePath(null);
            chatMessage.setLargeIcon(null);
            chatMessage.setAppIcon(null);
            // Reads the flag stored under the group name. The remove button sets this flag to
            // false.
            chatMessage.setGroupSaved(preferences.getBoolean(
                    groupName, false));

            // Delivered to onChatMessage, which adds the reply at index 0 for this group with
            // type 0.
            EventBus.getInstance().post(chatMessage);

            // This timestamp is taken apart from the one in the posted ChatMessage2, so the two
            // can differ slightly.
            long timestamp = System.currentTimeMillis();
		    MessageStore
		            .getInstance()
		            .saveMessage("me", msg, formatCurrentTime(),
                            false, packageName, "", "", timestamp, groupName, 0, "", false);
		    MessageStore
		            .getInstance()
		            .saveImage("me"+packageName, defaultIcon,
			                senderIcon, true);

		}
		messageInput.setText("");
		messageList.scrollToPosition(0);
	}

	private long lastTime = 0;
    private int newMessageCount = 0;

    @Subscribe
	public void onChatMessage(ChatMessage2 item) {
        int itemGroupId = item.getGroupId();
        String formatMessageTime = formatMessageTime(item.getTimestamp());

        if (groupId == itemGroupId) {
            ChatMessage msg = new ChatMessage();
            String title = item.getTitle();
            msg.setTitle(title);
            msg.setGroupKey("" + itemGroupId);
            msg.setText(item.getText());
            msg.setTimeText(formatMessageTime);
            msg.setTimestamp(item.getTimestamp());
            String imagePath = item.getImagePath();
            msg.setImagePath(imagePath);
            // A null image path, as set by sendReply, gives type 0. An empty path gives a text
            // message (1). Any other path gives an image message (2).
            if (imagePath == null) {
                msg.setViewType(0);
            } else if ("".equals(imagePath)) {
                msg.setViewType(1);
                if (messageAdapter.items.size() > 0) {
                    if(!msg.getTitle().equals("me")) {
                        ChatMessage prev = messageAdapter.items.get(0);
                        if (msg.getTitle().equals(prev.getTitle())
                                && (msg.getTimeGroup() == prev.getTimeGroup())) {
                            msg.setViewType(3);
                        }
                    }
                }
            } else {
            	imagesLoaded = false;
                msg.setViewType(2);
                if (messageAdapter.items.size() > 0) {
                	if(!msg.getTitle().equals("me")) {
	                    ChatMessage prev = messageAdapter.items.get(0);
	                    if (msg.getTitle().equals(prev.getTitle())
	                            && (msg.getTimeGroup() == prev.getTimeGroup())) {
	                        msg.setViewType(4);
	                    }
                }
                }
            }
            String itemPackage = item.getPackageName();
            msg.setPackageName(itemPackage);
            msg.setTimestamp(item.getTimestamp());
            // The cache is filled once per key, preferring the large icon and falling back to the
            // app icon. When both are null, nothing is cached.
            String iconKey = title + itemPackage;
            if (messageAdapter.drawableCache.get(iconKey) == null) {

                if (item.getLargeIcon() != null) {
                    messageAdapter.drawableCache.put(iconKey,
                            item.getLargeIcon());
                } else {
                    Drawable drawable = item.getAppIcon();
                    if (drawable != null) {
                        messageAdapter.drawableCache.put(iconKey,
                                drawable);
                    }
                }
            }
            msg.setSelected(false);

            if (messageAdapter != null) {
                // Index 0 is the newest slot, drawn at the bottom of the reversed list.
                messageAdapter.items.add(0, msg);
                messageAdapter.notifyDataSetChanged();

            }
            updateReplyControls();
            newMessageCount ++;

            // Own replies (type 0) skip the auto-scroll and the banner. sendReply scrolls to the
            // newest message itself.
            if(msg.getViewType() != 0) {
                if (messageList != null) {
                    if (messageList.getChildAt(0) != null) {
                        int lastVisibleItem = ((LinearLayoutManager) messageList
                                .getLayoutManager()).findFirstVisibleItemPosition();
                        int visibleItemCount = messageList.getLayoutManager().getItemCount();
                        // The newest message was on screen, so the scroll is queued through
                        // scrollHandler and the new message stays in view.
                        if (lastVisibleItem == 0) {
                            newMessageLayout.setVisibility(View.GONE);
                            downLayout.setVisibility(View.GONE);
                            scrollHandler
                                    .sendMessage(scrollHandler
                                            .obtainMessage(0));

                        }
                        // Scrolled away from the newest message: show a preview banner instead
                        if (lastVisibleItem > 2 && ((float) lastVisibleItem / visibleItemCount) > 0.1) {
                                // For example, a first visible position of 5 out of 30 items
                                // passes both tests (5 > 2 and about 0.17 > 0.1) and shows the
                                // banner. A position of 1 or 2 gets neither the banner nor the
                                // auto-scroll.
                                newMessageIcon.setImageDrawable(item.getLargeIcon());
                                newMessageTitle.setText(msg.getTitle());
                                newMessageContent.setText(msg.getText());
                                downLayout.setVisibility(View.GONE);
                                newMessageLayout.setVisibility(View.VISIBLE);

                        }
                    }
                }
            }
            // Refreshes the distinct-title badge with the same above-1 rule.
            int key1 = MessageStore.getInstance().countDistinctTitles(groupId);
            if(key1 > 1) {
                unreadCountView.setText(key1+"");
                unreadCountLayout.setVisibility(View.VISIBLE);
            } else {
                unreadCountLayout.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Looks up the application's notification for package and group name and keeps it in
     * groupNotification, which the app icon tap also uses. Reply controls are enabled only with a
     * notification and API above 19. Otherwise they are disabled, with the not_available_reply
     * hint on exactly API 19 and reply_disable elsewhere. Requires boomMenuButton, sendButton and
     * messageInput to be bound.
     */
    private void updateReplyControls() {
        groupNotification = app
                .getNotification(packageName+"_"+groupName);

        if (groupNotification != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            boomMenuButton.setEnabled(true);
            sendButton.setEnabled(true);
            messageInput.setEnabled(true);
            messageInput.setHint(getString(R.string.reply_enable));
            boomMenuButton.setVisibility(View.VISIBLE);
        } else {
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                boomMenuButton.setEnabled(false);
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                messageInput.setHint(getString(R.string.not_available_reply));
                boomMenuButton.setVisibility(View.INVISIBLE);
            } else {
                boomMenuButton.setEnabled(false);
                sendButton.setEnabled(false);
                messageInput.setEnabled(false);
                messageInput.setHint(getString(R.string.reply_disable));
                boomMenuButton.setVisibility(View.INVISIBLE);
            }
        }
    }

	/**
	 * Loads every stored image path of the current group for the bottom-sheet grid.
	 */
	public class LoadImagesTask extends AsyncTask<Void, Void, ArrayList<ImageItem>> {

		@Override
		protected void onPreExecute() {
			loadingIndicator.b();
			bottomTitle.setText(R.string.loading);

		}

		@Override
		protected ArrayList<ImageItem> doInBackground(Void... params) {
			// Rebuilt from scratch on each load into a list of its own, which replaces imageItems
			// on the UI thread; rows with empty paths are skipped.
			ArrayList<ImageItem> loaded = new ArrayList<ImageItem>();
			Cursor cursor = null;
			// groupId is read when the background work runs, not when the task is created.
			cursor = MessageStore.getInstance().getImagePaths(groupId);
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String temp = cursor.getString(0);
					// continue in a do-while jumps to the moveToNext condition, so a skipped empty
					// path does not end the loop.
					if("".equals(temp)) {
						continue;
					}
					ImageItem item = new ImageItem();
					item.setPath(temp);
					loaded.add(item);
				} while (cursor.moveToNext());
			}
			
			// Builds imagePaths in the same order as the loaded list, so a grid position indexes
			// the same image in both.
			if(loaded != null && loaded.size() > 0) {
				imagePaths = new String[loaded.size()];
				int i = 0;
				for(ImageItem imageItem : loaded) {
					imagePaths[i] = imageItem.getPath();
					i++;
				}
			} else {
				imagePaths = null;
			}
			
			cursor.close();

			return loaded;
		}

		@Override
		protected void onPostExecute(ArrayList<ImageItem> result) {
			// Replaces the contents in place, so the adapter keeps its reference to imageItems.
			imageItems.clear();
			imageItems.addAll(result);
			if(imageGridAdapter == null) {
				imageGridAdapter = new ImageGridAdapter();
				imageGridView.setAdapter(imageGridAdapter);
				imageGridAdapter.notifyDataSetChanged();
			} else {
				imageGridAdapter.notifyDataSetChanged();
			}
			if(! imagesLoaded) {
				imagesLoaded = true;
			}
			
			loadingIndicator.a();
			if (imageItems != null) {
		        if(imageItems.size() > 0) {
					// The sheet title shows received_images when there is at least one image,
					// otherwise no_image.
					bottomTitle.setText(R.string.received_images);
				} else {
					bottomTitle.setText(R.string.no_image);
				}
			}
		}
	}
	
	/**
	 * Grid adapter over imageItems with a single view type. Tapping a cell opens the pager over
	 * all paths.
	 */
	public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_grid_item, null);
			return new ImageViewHolder(itemView);

		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if(position < 0) return;
			
			ImageViewHolder gridHolder = (ImageViewHolder) holder;
			// Glide loads the path as a center-cropped image, using a 0.1 size-multiplier
			// thumbnail first.
			glideManager.load(imageItems.get(position).getPath()).thumbnail(.1f).centerCrop().placeholder(0).into(gridHolder.icon);
            gridHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager receives the whole imagePaths array and the position bound to this
                    // cell, so it opens on the tapped image.
                    Intent intent = new Intent(ConversationActivity.this, PhotoViewPagerActivity.class);
                    intent.putExtra("filepath", imagePaths);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });
			
		}

		@Override
		public int getItemCount() {
			return imageItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		/**
		 * Holds the iv_grid image and the ll container that receives the tap listener.
		 */
		public class ImageViewHolder extends RecyclerView.ViewHolder {
			ImageView icon;
			LinearLayout container;
		    public ImageViewHolder(View itemView) {
		        super(itemView);
		        icon = (ImageView) itemView.findViewById(R.id.iv_grid);
		        container = (LinearLayout) itemView.findViewById(R.id.ll);
		    }
		}

	}
}
