package unnamed;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mdmt.sabp.free.R;

public final class MediaSessionController extends MessageDispatcher implements AudioManager.OnAudioFocusChangeListener
{
	private static final int MSG_UPDATE = 0;
	private static final int MSG_NOTIFY_SWIPE_CANCEL = 2;

	private static final int BMP_CARD = 0;
	private static final int BMP_NOTIF = 1;
	private static final int BMP_WIDGET = 2;
	private static final int BMP_FULL = 3;

	public static MediaSessionController instance;

	public boolean receiverRegistered;

	public ComponentName widgetComponent;
	public ComponentName widgetComponentAlt;
	public PendingIntent[] widgetIntents;

	public int playbackState;

	public AppWidgetManager widgetManager;
	public PowerManager.WakeLock wakeLock;
	public AudioManager audioManager;
	public AudioFocusRequest audioFocusRequest;
	public NotificationManager notificationManager;

	public TextBuilder textBuilder;

	public CharBuffer charBuffer;
	public Path path;
	public int[] seekButtonIds;
	public Matrix matrix;
	public DisplayMetrics displayMetrics;
	public PlaybackState.CustomAction[] customActions;
	public IntentFilter headsetFilter;
	public Bitmap defaultCover;
	public mdmt.sabp.free.HeadsetReceiver headsetReceiver;
	public NativeBufferStream imageLoader;
	public BitmapCache bitmapCache;

	public boolean notificationShown;
	public boolean foregroundActive;
	public boolean keyguardAware;
	public final Bitmap[] coverBitmaps;
	public String lastCoverPath;
	public MediaItem lastCoverSource;
	public MediaSource2 lastMetadataItem;
	public long lastMetadataDuration;
	public MediaSource2[] lastQueueItems;

	public String lastNotificationText;
	public boolean forceNotificationUpdate;

	public Book currentPlaylist;
	public MediaSource2 currentTrack;
	public volatile MediaSession mediaSession;
	public MediaSource2[] queueItems;
	public int sleepTimerMs;

	public MediaSessionController()
	{
		coverBitmaps = new Bitmap[4];
	}

	@Override
	public final void setup()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		final Context context = AppGlobals.appContext;

		final IntentFilter mediaButtonFilter = new IntentFilter();
		mediaButtonFilter.addAction("mdmt.sabp.0");
		context.registerReceiver(new ActionReceiver(1), mediaButtonFilter);

		final IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		this.headsetFilter = headsetFilter;
		this.headsetReceiver = new mdmt.sabp.free.HeadsetReceiver();

		new ActionReceiver(context);

		final int apiVersion = Build.VERSION.SDK_INT;

		{
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addDataScheme(ContentResolver.SCHEME_FILE);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			context.registerReceiver(new ActionReceiver(2), intentFilter);
		}

		// prepare pendingIntents & components
		final TextBuilder textBuilder = this.textBuilder = new TextBuilder(64);
		final PendingIntent[] widgetIntents = this.widgetIntents = new PendingIntent[12];
		{
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(context, mdmt.sabp.free.MusicService.class));
			for (int i = 0; i <= 10; ++i)
			{
				intent.putExtra("0", i);
				widgetIntents[i] = PendingIntent.getService(context, i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}

			final Intent activityIntent = new Intent();
			activityIntent.setComponent(AppGlobals.buildComponentName('A', textBuilder));
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			final PendingIntent appIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			widgetIntents[11] = appIntent;

			widgetComponent = new ComponentName(context, mdmt.sabp.free.HeadsetReceiver.class);
			widgetComponentAlt = AppGlobals.buildComponentName('Y', textBuilder);

			widgetManager = AppWidgetManager.getInstance(context);

			// prepare main wakelock & MediaSession
			final PowerManager.WakeLock wakeLock = AppGlobals.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sabp:main");
			wakeLock.setReferenceCounted(false);
			this.wakeLock = wakeLock;

			final Intent mediaKeyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaKeyIntent.setComponent(widgetComponent);
			final PendingIntent mediaKeyPendingIntent = PendingIntent.getBroadcast(context, 0, mediaKeyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			final MessageHandler mainHandler = MessageHandler.instance;
			MediaSession session = new MediaSession(context, "mdmt.sabp.free");
			session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			session.setMediaButtonReceiver(mediaKeyPendingIntent);
			session.setCallback(new SessionCallback(), mainHandler);
			session.setSessionActivity(appIntent);
			mediaSession = session;

			// prepare playback state
			final Bundle customBundle = new Bundle(1);
			customBundle.putBoolean("android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR", true);

			final PlaybackState.CustomAction[] actions = new PlaybackState.CustomAction[3];

			for (int i = 0; i < 3; ++i)
			{
				final int iconId;
				final String desc;

				switch (i)
				{
					case 0:
						desc = "\u221230";
						iconId = R.drawable.al2;
						break;

					case 1:
						desc = AppGlobals.resources.getString(R.string.mi_add_bookmark);
						iconId = R.drawable.sp;
						break;

					default:
						desc = "+30";
						iconId = R.drawable.ar2;
						break;
				}

				final PlaybackState.CustomAction.Builder builder = new PlaybackState.CustomAction.Builder(textBuilder.actionName(i), desc, iconId);
				builder.setExtras(customBundle);

				actions[i] = builder.build();
			}

			customActions = actions;
		}

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		path = new Path(); // for drawing button icons
		seekButtonIds = new int[]{
			R.id.btn_seek_1,
			R.id.btn_seek_2,
			R.id.btn_seek_3,
			R.id.btn_seek_4};

		matrix = new Matrix();

		charBuffer = new CharBuffer();

		final NotificationManager notificationManager = this.notificationManager = (NotificationManager) AppGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (apiVersion >= Build.VERSION_CODES.O)
		{
			AudioFocusRequest.Builder afBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
			afBuilder.setOnAudioFocusChangeListener(this);
			afBuilder.setAudioAttributes(AppGlobals.createMediaAttributes());
			afBuilder.setWillPauseWhenDucked(true);

			audioFocusRequest = afBuilder.build();

			final NotificationChannel chan = new NotificationChannel(
				"01",
				AppGlobals.resources.getString(R.string.notif_channel_playback_control),
				NotificationManager.IMPORTANCE_LOW
			);

			chan.setShowBadge(false);
			notificationManager.createNotificationChannel(chan);
		}

		lastNotificationText = "";

		boolean keyguardAware = false;

		if (apiVersion >= Build.VERSION_CODES.N && "Xiaomi".equals(Build.MANUFACTURER))
		{
			final String incremental = Build.VERSION.INCREMENTAL;
			keyguardAware = 4 < incremental.length() && incremental.startsWith("V1") && incremental.charAt(3) == '.';
		}

		if (apiVersion >= Build.VERSION_CODES.P && "asus".equals(Build.MANUFACTURER))
		{
			keyguardAware = true;
		}

		this.keyguardAware = keyguardAware;

		if (keyguardAware)
		{
			final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			context.registerReceiver(new ActionReceiver(3), intentFilter);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			defaultCover = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);

			ScreenOffReceiver screenOffReceiver = ScreenOffReceiver.instance = new ScreenOffReceiver();

			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);

			context.registerReceiver(screenOffReceiver, intentFilter);
		}

		bitmapCache = new BitmapCache(8192, 0);
		imageLoader = new NativeBufferStream();
	}

	@Override
	public final void handleMessage(int what, int arg1, int arg2, Object obj)
	{
		switch (what)
		{
			case MSG_UPDATE:
			{
				final boolean isCancellation = arg1 != 0;

				final CacheEntry cacheEntry = (CacheEntry) obj;

				currentPlaylist = (Book) cacheEntry.key;
				currentTrack = (MediaSource2) cacheEntry.value;
				queueItems = (MediaSource2[]) cacheEntry.next;
				playbackState = cacheEntry.index;
				sleepTimerMs = cacheEntry.size;

				displayMetrics = AppGlobals.resources.getDisplayMetrics();

				final int currentState = playbackState;

				if (isCancellation)
				{
					updateNotification(true);
				}
				else
				{
					final int apiVersion = Build.VERSION.SDK_INT;

					final PowerManager.WakeLock wakeLock = this.wakeLock;
					final AudioManager audioManager = this.audioManager;

					{
						if (currentState == 0)
						{
							wakeLock.acquire();

							if (apiVersion >= Build.VERSION_CODES.O)
							{
								audioManager.requestAudioFocus(audioFocusRequest);
							}
							else
							{
								audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
							}
						}
						else
						{
							wakeLock.release();
						}
					}

					{
						final boolean register = currentState < 4;

						if (receiverRegistered != register)
						{
							final mdmt.sabp.free.HeadsetReceiver receiver = headsetReceiver;
							final Context context = AppGlobals.appContext;

							if (register)
							{
								context.registerReceiver(receiver, headsetFilter);
							}
							else
							{
								context.unregisterReceiver(receiver);
							}

							receiverRegistered = register;
						}
					}

					if (currentState < 3)
					{
						updateNotification(false);
					}
					else
					{
						if (notificationShown)
						{
							updateForeground(2, null);
						}

						if (currentState >= 4)
						{
							if (apiVersion >= Build.VERSION_CODES.O)
							{
								audioManager.abandonAudioFocusRequest(audioFocusRequest);
							}
							else
							{
								audioManager.abandonAudioFocus(this);
							}
						}
					}

					final AppWidgetManager widgetManager = this.widgetManager;

					final boolean widget0Visible = widgetManager.getAppWidgetIds(widgetComponent).length > 0;
					final boolean widget1Visible = widgetManager.getAppWidgetIds(widgetComponentAlt).length > 0;

					if (widget0Visible || widget1Visible)
					{
						final Book playlist = currentPlaylist;
						final PendingIntent[] widgetIntents = this.widgetIntents;

						final PendingIntent appIntent = widgetIntents[11];

						if (playlist == null || this.currentTrack == null)
						{
							// show empty widget

							final RemoteViews views = new RemoteViews("mdmt.sabp.free", R.layout.widget_empty);
							views.setOnClickPendingIntent(R.id.root_view, appIntent);

							if (widget0Visible)
							{
								widgetManager.updateAppWidget(widgetComponent, views);
							}

							if (widget1Visible)
							{
								widgetManager.updateAppWidget(widgetComponentAlt, views);
							}
						}
						else
						{
							final Bitmap sharedStartPauseBitmap = createButtonBitmap(currentState == 0 ? 4 : 5);

							final PendingIntent sharedStartPauseIntent = widgetIntents[4];

							for (int view = 0; view < 2; ++view)
							{
								if (view == 0 && !widget0Visible)
								{
									continue;
								}

								if (view == 1 && !widget1Visible)
								{
									break;
								}

								final RemoteViews views;

								if (view == 0)
								{
									views = new RemoteViews("mdmt.sabp.free", R.layout.widget_4_1);
								}
								else
								{
									views = new RemoteViews("mdmt.sabp.free", R.layout.widget_4_2);
								}

								// cover, buttons

								final TextBuilder textBuilder = this.textBuilder;
								final int[] seekLabels = Labels.seekLabels;

								final int seekIntentIndex;
								final int seekLabelIndex;

								if (view == 0)
								{
									// no cover art
									seekIntentIndex = 5;
									seekLabelIndex = 25;
								}
								else
								{
									final Bitmap bmpIcon = loadCover(BMP_WIDGET);

									views.setImageViewBitmap(R.id.cover, bmpIcon);
									views.setInt(R.id.cover, "setVisibility", bmpIcon == null ? View.GONE : View.VISIBLE);
									views.setOnClickPendingIntent(R.id.btn_seek_2, widgetIntents[7]);
									views.setTextViewText(R.id.btn_seek_2, textBuilder.label(seekLabels[27], false));

									seekIntentIndex = 6;
									seekLabelIndex = 26;
								}

								views.setOnClickPendingIntent(R.id.btn_seek_1, widgetIntents[seekIntentIndex]);
								views.setTextViewText(R.id.btn_seek_1, textBuilder.label(seekLabels[seekLabelIndex], false));

								views.setOnClickPendingIntent(R.id.root_view, appIntent);

								views.setOnClickPendingIntent(R.id.btn_start_pause, sharedStartPauseIntent);
								views.setImageViewBitmap(R.id.btn_start_pause, sharedStartPauseBitmap);

								views.setTextViewText(R.id.ac_name, playlist.name);
								views.setTextViewText(R.id.aci_name, this.currentTrack.name);

								widgetManager.updateAppWidget(view == 0 ? widgetComponent : widgetComponentAlt, views);
							}
						}
					}

					if (currentState < 4)
					{
						// mediaSession update
						final Book book = currentPlaylist;
						final String author = book.getAuthor();

						final MediaSource2 currentTrack = this.currentTrack;

						final long trackPositionMillis = currentTrack.position;
						final long trackDurationMillis = currentTrack.duration;
						final float currentSpeed = book.speed * 0.05F + 1.0F;

						final boolean isPlaying = currentState == 0;

						final MediaSession mediaSession = this.mediaSession;

						final MediaSource2[] queueItems = this.queueItems;
						final int queueSize = queueItems != null ? queueItems.length : 0;

						if (queueItems != lastQueueItems)
						{
							final List<MediaSession.QueueItem> newItems = new ArrayList<>(queueSize);

							for (int i = 0; i < queueSize; ++i)
							{
								final long queueItemId = i;
								final MediaSource2 currentItem = queueItems[i];
								final MediaDescription.Builder queueItemBuilder = new MediaDescription.Builder();
								queueItemBuilder.setTitle(currentItem.getTitle());

								newItems.add(new MediaSession.QueueItem(queueItemBuilder.build(), queueItemId | 0x8000000000000000L));

								// sub-items for the track's credits, main credit first
								final Credit[] credits = currentItem.credits;

								if (credits != null)
								{
									final TextBuilder textBuilder = this.textBuilder;

									int mainCreditIndex = -2;

									for (int creditIndex = 0, creditCount = credits.length; creditIndex < creditCount; ++creditIndex)
									{
										if ("\u0001".equals(credits[creditIndex].key))
										{
											mainCreditIndex = creditIndex;
											break;
										}
									}

									for (int creditIndex = -1, creditCount = credits.length; creditIndex < creditCount; ++creditIndex)
									{
										if (creditIndex != mainCreditIndex)
										{
											final int resolvedCreditIndex = creditIndex < 0 ? mainCreditIndex : creditIndex;

											if (resolvedCreditIndex >= 0)
											{
												final Credit credit = credits[resolvedCreditIndex];
												String resolvedCreditText = credit.text;

												if (resolvedCreditText == null)
												{
													credit.buildText(textBuilder);
													resolvedCreditText = credit.text;
												}

												final MediaDescription.Builder creditItemBuilder = new MediaDescription.Builder();
												textBuilder.append("\u2014 ");
												textBuilder.append(resolvedCreditText);
												creditItemBuilder.setTitle(textBuilder.build());

												final MediaSession.QueueItem creditItem = new MediaSession.QueueItem(creditItemBuilder.build(), (long) resolvedCreditIndex << 32 | 0x4000000000000000L | queueItemId);
												newItems.add(creditItem);
											}
										}
									}
								}
							}

							mediaSession.setQueue(newItems);
							mediaSession.setQueueTitle(author);

							lastQueueItems = queueItems;
						}

						final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

						stateBuilder
							.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
								PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT |
								PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE |
								PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH)
							.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, trackPositionMillis, currentSpeed);

						int activeQueueItemId = -1;

						{
							for (int i = 0; i < queueSize; ++i)
							{
								if (queueItems[i] == currentTrack)
								{
									activeQueueItemId = i;
									break;
								}
							}
						}

						if (activeQueueItemId >= 0)
						{
							stateBuilder.setActiveQueueItemId(activeQueueItemId | 0x8000000000000000L);
						}

						for (PlaybackState.CustomAction action : customActions)
						{
							stateBuilder.addCustomAction(action);
						}

						mediaSession.setPlaybackState(stateBuilder.build());

						if (currentTrack != lastMetadataItem || trackDurationMillis != lastMetadataDuration)
						{
							final MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
							metaBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, currentTrack.getTitle());
							metaBuilder.putText(MediaMetadata.METADATA_KEY_ARTIST, author);
							metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, trackDurationMillis);
							metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, author);

							final Bitmap bmpAlbumArt = loadCover(BMP_FULL);

							if (Features.isEnabled(8) && bmpAlbumArt != null)
							{
								metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bmpAlbumArt);
							}

							final String coverPath = lastCoverPath;

							metaBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
								coverPath != null ? mdmt.sabp.free.Links.makeUri("mdmt.sabp.free.FP", coverPath).toString() : null);

							mediaSession.setMetadata(metaBuilder.build());
							lastMetadataItem = currentTrack;
							lastMetadataDuration = trackDurationMillis;
						}

						mediaSession.setActive(true);
					}
					else
					{
						final MediaSession mediaSession = this.mediaSession;

						final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

						if (currentState == 4)
						{
							stateBuilder.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
								PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT |
								PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE |
								PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH);
						}

						stateBuilder.setState(PlaybackState.STATE_NONE, 0L, 0.0F);
						mediaSession.setPlaybackState(stateBuilder.build());
						mediaSession.setMetadata(null);
						mediaSession.setQueue(null);
						mediaSession.setActive(false);

						lastQueueItems = null;
						lastMetadataItem = null;
					}

					try
					{
						Thread.sleep(125);
					}
					catch (InterruptedException e)
					{
					}

					displayMetrics = null;
					currentPlaylist = null;
					currentTrack = null;
					queueItems = null;
				}

				break;
			}

			case MSG_NOTIFY_SWIPE_CANCEL:
			{
				Runtime.getRuntime().exit(0);
				break;
			}
		}
	}

	public final Icon createIcon(int type, String text)
	{
		final float size = displayMetrics.density * 32;
		final int isize = (int) size;

		final Bitmap bitmap = Bitmap.createBitmap(isize, isize, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		final float padding = displayMetrics.density * 4;
		canvas.translate(padding, padding);

		final float innerSize = size - (padding + padding);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);

		if (text != null)
		{
			paint.setTextSize(0.8f * innerSize);
			final Rect rect = new Rect();
			paint.getTextBounds(text, 0, text.length(), rect);
			final float center = innerSize * 0.5f;
			canvas.drawText(text, center - rect.exactCenterX(), center - rect.exactCenterY(), paint);
		}
		else if (type == 2)
		{
			float barWeight = innerSize * 0.35f;
			canvas.drawRect(0, 0, barWeight, innerSize, paint);
			canvas.drawRect(innerSize - barWeight, 0, innerSize, innerSize, paint);
		}
		else
		{
			final Path p = path;
			p.reset();

			final float skew = 0.1f * innerSize;

			p.moveTo(skew, 0);
			p.lineTo(0.925f * innerSize, 0.5f * innerSize);
			p.lineTo(skew, innerSize);

			p.close();
			canvas.drawPath(p, paint);
		}

		return Icon.createWithBitmap(bitmap);
	}

	public final Bitmap loadCover(int type)
	{
		final Book currentPlaylist = this.currentPlaylist;
		MediaItem sourceObj = this.currentTrack;

		if (currentPlaylist != null && sourceObj != null)
		{
			final boolean isBook = currentPlaylist instanceof BookQuery;

			if (isBook)
			{
				sourceObj = currentPlaylist;
			}

			final Bitmap[] bitmaps = coverBitmaps;

			if (sourceObj == lastCoverSource)
			{
				return bitmaps[type];
			}

			Arrays.fill(bitmaps, null);
			lastCoverPath = null;
			lastCoverSource = sourceObj;

			final BitmapCache bitmapCache = this.bitmapCache;
			CoverLoader coverLoader;

			if (isBook)
			{
				coverLoader = CoverLoader.find(bitmapCache, currentPlaylist.folder);
			}
			else
			{
				coverLoader = CoverLoader.find(bitmapCache, ((Episode) this.currentTrack).coverKey);

				if (coverLoader == null)
				{
					coverLoader = CoverFallback.resolve(currentPlaylist.folder, textBuilder, charBuffer, this.bitmapCache);
				}
			}

			Bitmap bmp;

			if (coverLoader != null)
			{
				bmp = Log.decode(coverLoader, 0, 0, imageLoader);
			}
			else
			{
				bmp = null;
			}

			if (bmp == null)
			{
				return null;
			}

			final Matrix matrix = this.matrix;
			final DisplayMetrics screenMetrics = AppGlobals.resources.getDisplayMetrics();
			bmp = ImageScaler.scale(bmp, true, screenMetrics.widthPixels, screenMetrics.heightPixels, matrix);

			if (bmp == null)
			{
				return null;
			}

			bitmaps[BMP_FULL] = bmp;
			lastCoverPath = coverLoader.source.path;
			MessageHandler.sendToHandler(6, currentPlaylist);

			for (int i = 0; i < 3; ++i)
			{
				final int sizeDp = i != BMP_CARD ? i != BMP_NOTIF ? 200 : 100 : 64;
				final int size = (int) (displayMetrics.density * sizeDp);
				bitmaps[i] = ImageScaler.scale(bmp, false, size, size, this.matrix);
			}

			return bitmaps[type];
		}

		Arrays.fill(coverBitmaps, null);
		lastCoverSource = null;
		lastCoverPath = null;
		return null;
	}

	public final Bitmap createButtonBitmap(int iconType)
	{
		final DisplayMetrics displayMetrics = this.displayMetrics;

		int iconSize;
		switch (iconType)
		{
			case 0:
			case 1:
			case 3:
			case 5:
				iconSize = 24;
				break;

			case 2:
			case 4:
				iconSize = 22;
				break;

			case 6:
				iconSize = 16;
				break;

			default:
				iconSize = 0;
				break;
		}

		final int width;
		final int height;

		if (iconSize != 0)
		{
			width = height = (int) (displayMetrics.density * iconSize);
		}
		else
		{
			height = (int) (displayMetrics.density * 0);
			width = (int) (displayMetrics.density * 0);
		}

		int color;

		switch (iconType)
		{
			case 0:
			case 1:
				color = Color.WHITE;
				break;

			case 4:
			case 5:
				color = 0xffdddddd;
				break;

			default:
				color = Colors.colors[13];
				break;
		}

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		final float size = width;
		final Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width, height);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);

		switch (iconType)
		{
			case 0:
			{
				// small pause bars
				final float inner = 0.6666667f * size;
				final float start = 0.5f * (size - inner);
				final float end = inner + start;
				final float barWidth = size * 0.25f;
				canvas.drawRect(start, start, start + barWidth, end, paint);
				canvas.drawRect(end - barWidth, start, end, end, paint);
				break;
			}

			case 1:
			{
				// small play triangle on a 24-unit grid
				final float unit = size / 24.0f;
				final float left = 5.0f * unit;
				final float top = 3.0f * unit;
				Path p = path;
				p.reset();
				p.moveTo(left, top);
				final float far = 21.0f * unit;
				p.lineTo(far, unit * 12.0f);
				p.lineTo(left, far);
				p.lineTo(left, top);
				canvas.drawPath(p, paint);
				break;
			}

			case 2:
			case 4:
			{
				// pause bars
				final float barWidth = size * 0.35f;
				final float rightStart = size - barWidth;
				canvas.drawRect(0, 0, barWidth, size, paint);
				canvas.drawRect(rightStart, 0, size, size, paint);
				break;
			}

			case 3:
			case 5:
			{
				// play triangle
				Path p = path;
				p.reset();

				final float skew = 0.1f * size;
				p.moveTo(skew, 0);
				p.lineTo(0.925f * size, 0.5f * size);
				p.lineTo(skew, size);

				p.close();
				canvas.drawPath(p, paint);
				break;
			}

			case 6:
				// close cross
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(size / 8f);
				canvas.drawLine(0, 0, size, size, paint);
				canvas.drawLine(size, 0, 0, size, paint);
				break;

			default:
				break;
		}

		return bitmap;
	}

	public final void updateForeground(int op, Notification notification)
	{
		final NotificationManager notificationManager = this.notificationManager;

		try
		{
			synchronized (mdmt.sabp.free.MusicService.class)
			{
				Service service = mdmt.sabp.free.MusicService.service;

				if (service == null)
				{
					foregroundActive = false;
				}

				if (op == 0)
				{
					if (foregroundActive)
					{
						notificationManager.notify(1, notification);
					}
					else
					{
						if (service != null)
						{
							service.startForeground(1, notification);
							foregroundActive = true;
						}
						else
						{
							// start the service and wait for it to come up
							final Intent serviceIntent = new Intent();
							serviceIntent.setComponent(new ComponentName(AppGlobals.appContext, mdmt.sabp.free.MusicService.class));
							final Context context = AppGlobals.appContext;

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								context.startForegroundService(serviceIntent);
							}
							else
							{
								context.startService(serviceIntent);
							}

							final long timeout = 1000;
							final long startTime = SystemClock.elapsedRealtime();

							for (; ; )
							{
								try
								{
									mdmt.sabp.free.MusicService.class.wait(timeout);
								}
								catch (InterruptedException e)
								{
								}

								service = mdmt.sabp.free.MusicService.service;

								if (service != null)
								{
									service.startForeground(1, notification);
									foregroundActive = true;
									break;
								}

								if (Log.hasElapsed(startTime, timeout))
								{
									break;
								}
							}
						}
					}
				}
				else if (op == 1)
				{
					if (foregroundActive)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							service.stopForeground(Service.STOP_FOREGROUND_DETACH);
						}
						else
						{
							service.stopForeground(false);
						}

						foregroundActive = false;
					}

					notificationManager.notify(1, notification);
				}
				else if (foregroundActive)
				{
					service.stopForeground(true);
					foregroundActive = false;
				}
				else
				{
					notificationManager.cancel(1);
				}
			}
		}
		catch (IllegalStateException e)
		{
			if (!"android.app.ForegroundServiceStartNotAllowedException".equals(e.getClass().getName()))
			{
				throw e;
			}
		}
	}

	public final void updateNotification(boolean cancellation)
	{
		int currentState = playbackState;
		boolean isPlaying = currentState == 0;

		// don't build notifications with empty state
		if (currentState >= 3)
		{
			return;
		}
		else
		{
			// prevent unnecessary update
			boolean skipSuppression = isPlaying || !forceNotificationUpdate;

			if (skipSuppression)
			{
				String oldNotificationText = lastNotificationText;
				int sleepTimerMs = this.sleepTimerMs;
				String currentNotificationText = currentPlaylist.name;

				// add sleep timer info
				if (sleepTimerMs >= 0 && currentState == 0)
				{
					int sleepTimerSec = sleepTimerMs / 1000;
					TextBuilder textBuilder = this.textBuilder;
					textBuilder.append(AppGlobals.appContext.getString(R.string.delayed_pause_short));
					textBuilder.appendChar(' ');

					int minutes;
					int unitCode;

					if (sleepTimerSec <= 60)
					{
						textBuilder.append("<1");
						unitCode = 6;
					}
					else
					{
						if (sleepTimerSec > 59940)
						{
							minutes = sleepTimerSec / 3600;

							if (sleepTimerSec % 3600 != 0)
							{
								minutes += 1;
							}

							unitCode = 7;
						}
						else
						{
							minutes = sleepTimerSec / 60;

							if (sleepTimerSec % 60 != 0)
							{
								minutes += 1;
							}

							unitCode = 6;
						}

						textBuilder.appendInt(minutes);
					}

					textBuilder.appendUnit(unitCode);

					textBuilder.append(" :: ");
					textBuilder.append(currentNotificationText);

					currentNotificationText = textBuilder.build();
				}

				if (cancellation && currentNotificationText.equals(oldNotificationText))
				{
					return;
				}

				lastNotificationText = currentNotificationText;
				forceNotificationUpdate = false;
				Context context = AppGlobals.appContext;

				final int apiVersion = Build.VERSION.SDK_INT;

				boolean mediaStyleUsed = (apiVersion >= Build.VERSION_CODES.S) ||
					(apiVersion >= Build.VERSION_CODES.M && Features.isEnabled(16));

				if (mediaStyleUsed == false && keyguardAware)
				{
					mediaStyleUsed = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
				}

				final int[] colors = Colors.colors;
				final int primaryColor = colors[13];
				final PendingIntent[] widgetIntents = this.widgetIntents;

				final RemoteViews views1 = new RemoteViews("mdmt.sabp.free", R.layout.notif_small);
				final Bitmap bmpIcon = loadCover(BMP_NOTIF);
				RemoteViews views2 = new RemoteViews("mdmt.sabp.free", bmpIcon != null ? R.layout.notif_big : R.layout.notif_big_no_cover);
				final PendingIntent startPauseIntent = widgetIntents[4];
				final Resources resources = AppGlobals.resources;

				if (mediaStyleUsed == false)
				{
					final int coverVisibility;

					if (bmpIcon != null)
					{
						views2.setImageViewBitmap(R.id.cover, bmpIcon);
						views1.setImageViewBitmap(R.id.cover, loadCover(BMP_CARD));

						coverVisibility = View.VISIBLE;
					}
					else
					{
						coverVisibility = View.GONE;
					}

					views1.setInt(R.id.cover, "setVisibility", coverVisibility);

					final int[] seekButtonIds = this.seekButtonIds;
					TextBuilder textBuilder = this.textBuilder;

					int labelIndex = 4;
					int buttonIndex = 0;

					for (int i = 0; i < 4; ++i)
					{
						final int buttonId = seekButtonIds[i];

						views2.setInt(buttonId, "setTextColor", primaryColor);
						views2.setTextViewText(buttonId, textBuilder.label(Labels.seekLabels[labelIndex], false));
						views2.setOnClickPendingIntent(buttonId, widgetIntents[buttonIndex]);

						if (AppGlobals.accessibilityEnabled)
						{
							views2.setContentDescription(buttonId, LabelDescriptions.describe(labelIndex, textBuilder));
						}

						labelIndex += 1;
						buttonIndex += 1;
					}

					views2.setOnClickPendingIntent(R.id.btn_close, widgetIntents[9]);

					final int backgroundColor = colors[14];
					final int separatorColor = colors[8];

					final Bitmap sharedStartPauseBitmap = createButtonBitmap(isPlaying ? 2 : 3);
					final Bitmap closeButtonBitmap = createButtonBitmap(6);

					for (
						RemoteViews innerViews = views1, innerViews2 = views2;
						innerViews != null;
						innerViews = innerViews == views1 ? innerViews2 : null
					)
					{
						innerViews.setInt(R.id.root_view, "setBackgroundColor", backgroundColor);
						innerViews.setInt(R.id.separator_1, "setBackgroundColor", separatorColor);
						innerViews.setInt(R.id.separator_2, "setBackgroundColor", separatorColor);
						innerViews.setInt(R.id.ac_name, "setTextColor", primaryColor);
						innerViews.setInt(R.id.aci_name, "setTextColor", primaryColor);

						innerViews.setTextViewText(R.id.ac_name, currentNotificationText);
						innerViews.setTextViewText(R.id.aci_name, currentTrack.name);

						innerViews.setImageViewBitmap(R.id.btn_start_pause, sharedStartPauseBitmap);

						if (AppGlobals.accessibilityEnabled)
						{
							innerViews.setContentDescription(R.id.btn_start_pause, resources.getString(R.string.start_pause));
							innerViews.setContentDescription(R.id.btn_close, resources.getString(R.string.mi_exit));
						}

						innerViews.setOnClickPendingIntent(R.id.btn_start_pause, startPauseIntent);
						innerViews.setOnClickPendingIntent(R.id.btn_close, widgetIntents[9]);

						innerViews.setImageViewBitmap(R.id.btn_close, closeButtonBitmap);
					}

					views2.setInt(R.id.separator_3, "setBackgroundColor", separatorColor);
					views2.setInt(R.id.separator_4, "setBackgroundColor", separatorColor);
				}

				final Notification.Builder builder;

				if (apiVersion >= Build.VERSION_CODES.O)
				{
					builder = new Notification.Builder(context, "01");
				}
				else
				{
					builder = new Notification.Builder(context);
				}

				builder.setContentIntent(widgetIntents[11]);

				if (apiVersion < Build.VERSION_CODES.O)
				{
					builder.setPriority(Notification.PRIORITY_MAX);
				}

				builder.setVisibility(Notification.VISIBILITY_PUBLIC);

				if (mediaStyleUsed)
				{
					final Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
					mediaStyle.setMediaSession(mediaSession.getSessionToken());
					mediaStyle.setShowActionsInCompactView(0, 1, 2);
					builder.setStyle(mediaStyle);

					final TextBuilder textBuilder = this.textBuilder;

					// two seek actions, start/pause, then two more seek actions
					boolean startPauseAdded = false;
					int seekIndex = 0;

					for (; ; )
					{
						final Icon icon;
						final String descString;
						final PendingIntent actionIntent;
						final boolean isSeekAction;

						if (startPauseAdded == false && seekIndex == 2)
						{
							icon = createIcon(isPlaying ? 2 : 3, null);
							descString = resources.getString(R.string.start_pause);
							actionIntent = startPauseIntent;
							startPauseAdded = true;
							isSeekAction = false;
						}
						else
						{
							descString = textBuilder.label(Labels.seekLabels[seekIndex + 4], false);
							icon = createIcon(0, descString);
							actionIntent = widgetIntents[seekIndex];
							isSeekAction = true;
						}

						final Notification.Action action = new Notification.Action.Builder(icon, descString, actionIntent).build();

						builder.addAction(action);

						if (isSeekAction)
						{
							if (seekIndex == 3)
							{
								final Bitmap largeIcon = loadCover(BMP_WIDGET);
								builder.setLargeIcon(largeIcon == null ? defaultCover : largeIcon);
								builder.setContentTitle(currentTrack.name);
								builder.setContentText(currentNotificationText);

								if (apiVersion >= Build.VERSION_CODES.O)
								{
									builder.setColorized(false);
								}

								break;
							}

							seekIndex += 1;
						}
					}
				}

				if (apiVersion >= Build.VERSION_CODES.N)
				{
					final Bitmap bmpSmallIcon = createButtonBitmap(isPlaying ? 1 : 0);
					builder.setSmallIcon(Icon.createWithBitmap(bmpSmallIcon));

					if (mediaStyleUsed == false)
					{
						builder.setCustomContentView(views1);
						builder.setCustomBigContentView(views2);
					}
				}

				if (apiVersion < Build.VERSION_CODES.N)
				{
					builder.setSmallIcon(isPlaying ? R.drawable.s : R.drawable.p);
				}

				final Notification notification = builder.build();

				if (apiVersion < Build.VERSION_CODES.N && mediaStyleUsed == false)
				{
					notification.contentView = views1;
					notification.bigContentView = views2;
				}

				notification.deleteIntent = widgetIntents[10];

				boolean detach = (isPlaying == false && mediaStyleUsed);

				updateForeground(detach ? 1 : 0, notification);

				notificationShown = true;
			}
		}
	}

	@Override
	public final void onAudioFocusChange(int focusChange)
	{
		PlaybackEngine instance = PlaybackEngine.current;

		if (instance == null)
		{
			return;
		}

		if (focusChange < 0)
		{
			if (PlaybackEngine.playing)
			{
				int state;

				if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					state = 20;
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					state = 6;
				}
				else
				{
					state = 15;
				}

				instance.pause(state);
			}
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (PlaybackEngine.isPausedWith(20) || PlaybackEngine.isPausedWith(6) || PlaybackEngine.isPausedWith(15))
			{
				instance.play();
			}
		}
	}

	public static void dispatch(int sleepDurationMillis, boolean cancellation)
	{
		Book currentPlaylist = PlaybackEngine.currentBook;
		MediaSource2 currentTrack = null;
		MediaSource2[] queueItems = null;

		// 0 = playing, 5 = nothing to show
		int playbackState = 5;

		if (currentPlaylist != null)
		{
			currentTrack = currentPlaylist.track;
			queueItems = PlaybackEngine.current.tracks();

			if (currentTrack != null)
			{
				if (PlaybackEngine.playing)
				{
					playbackState = 0;
				}
				else
				{
					final int playState = PlaybackEngine.playState;

					if (playState == 0)
					{
						playbackState = 3;
					}
					else if (playState == 1)
					{
						playbackState = 1;
					}
					else if (playState <= 32)
					{
						playbackState = 2;
					}
					else
					{
						playbackState = 4;
					}
				}
			}
		}

		if (cancellation && playbackState != 0)
		{
			return;
		}

		CacheEntry cacheEntry = new CacheEntry();
		cacheEntry.key = currentPlaylist;
		cacheEntry.value = currentTrack;
		cacheEntry.next = queueItems;
		cacheEntry.index = playbackState;
		cacheEntry.size = sleepDurationMillis;

		MediaSessionController instance = MediaSessionController.instance;

		try
		{
			if (cancellation == false)
			{
				instance.flush();
			}

			instance.send(MSG_UPDATE, cancellation ? 1 : 0, 0, cacheEntry);
		}
		catch (Exception e)
		{
			Log.report(e);
		}
	}

	public static void refresh()
	{
		dispatch(Log.timeLeftNow(), false);
	}
}
