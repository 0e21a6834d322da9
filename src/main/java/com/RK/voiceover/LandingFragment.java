/*
 * Builds the landing screen: three horizontal lists of feature tiles, a card showing the most
 * recent project, a set of promotion buttons and a banner-ad slot. Each tile list is a
 * RecyclerView whose adapter reads a static Feature list and, by the feature's id, attaches one of
 * the prebuilt click listeners that start another activity, mostly AudioActivity with an operation
 * code. The host activity must implement HomeActivityInterface; onAttach stores it, and the
 * drawer, premium and recent-work actions call back through it. onCreateView binds every view
 * first, then each onResume refreshes the recent-work card from MediaStore and resumes the ad
 * view.
 */
package com.RK.voiceover;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.adsManager.BannerAds;
import com.RK.voiceover.coverMovie.view.CoverMovieMaker;
import com.RK.voiceover.dialog.UserFeedback;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.movieSound.view.MovieSoundActivity;
import com.RK.voiceover.utility.MobileServiceProvider;
import com.RK.voiceover.utility.vo_utilities;
import app.media.MediaStoreViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.huawei.hms.ads.banner.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandingFragment extends Fragment
{
	/**
	 * Columns read from the MediaStore audio table for the recent-work card; updateRecentWork
	 * looks each one up by name, so the order here does not matter.
	 */
	private final String[] projection = {
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media._ID
	};
	/**
	 * Path of the latest project file, refreshed on every onResume; the recent-work card click
	 * forwards this same value to the library screen.
	 */
	private String mRecentWorkFile;
	/**
	 * Set in onAttach before any view exists, so the click lambdas created in onCreateView can
	 * call it without a null check.
	 */
	private HomeActivityInterface mListener;
	private FrameLayout mAdsViewContainer;
	private TextView voTitle, voArtist, voAlbum;
	private ImageView voAlbumArt;
	private CardView voRecentWorkView;
	private MediaStoreViewModel mMediaStoreViewModel;
	private LibraryViewModel mLibraryViewModel;
	private CardView mAdViewHolder;
	private BannerView adView;


	/**
	 * Ids are only unique within one group: 0 appears in the video, audio and essentials groups
	 * alike, so each adapter switches only on the constants of its own group.
	 */
	private static final int VIDEO_FEATURE_MOVIE_SOUND = 0;

	private static final int VIDEO_FEATURE_COVER_MOVIE = 1;

	private static final int VIDEO_FEATURE_GIF_MOVIE = 2;

	private static final int AUDIO_FEATURE_SMART_RECORDER = 0;

	private static final int AUDIO_FEATURE_LANTAZO = 1;

	private static final int AUDIO_FEATURE_AUDIO_NARRATOR = 2;

	private static final int ESSENTIALS_FEATURE_AUDIO_EDITOR  = 0;

	private static final int ESSENTIALS_FEATURE_AUDIO_BYTE = 1;

	private static final int ESSENTIALS_FEATURE_AUDIO_MERGE = 2;

	private static final int ESSENTIALS_FEATURE_AUDIO_MIX = 3;

	/**
	 * Display order of the audio tiles: the adapter's position indexes straight into this list,
	 * and getItemCount returns its size.
	 */
	private static final List<Feature> AudioFeature = new ArrayList<>(Arrays.asList(
			new Feature(AUDIO_FEATURE_SMART_RECORDER, "Smart Recorder", R.drawable.ic_mic_28dp),
			new Feature(AUDIO_FEATURE_LANTAZO, "LantaZo", R.drawable.ic_music_note_28dp),
			new Feature(AUDIO_FEATURE_AUDIO_NARRATOR, "Audio Narrator", R.drawable.ic_headset_mic_28dp)
	));

	/**
	 * Only two of the three video ids are listed, so the adapter shows two tiles; a tile appears
	 * only when its Feature is in this list.
	 */
	private static final List<Feature> VideoFeature = new ArrayList<>(Arrays.asList(
			new Feature(VIDEO_FEATURE_COVER_MOVIE, "Cover Movie", R.drawable.ic_image_28dp),
			new Feature(VIDEO_FEATURE_GIF_MOVIE, "GIF Movie", R.drawable.ic_movie_28dp)
	));

	private static final List<Feature> EssentialsFeature = new ArrayList<>(Arrays.asList(
			new Feature(ESSENTIALS_FEATURE_AUDIO_EDITOR, "Audio Editor", R.drawable.ic_edit_white_24dp),
			new Feature(ESSENTIALS_FEATURE_AUDIO_BYTE, "Audio Bytes", R.drawable.ic_byte_28dp),
			new Feature(ESSENTIALS_FEATURE_AUDIO_MERGE, "Audio Merger", R.drawable.ic_merge_28dp),
			new Feature(ESSENTIALS_FEATURE_AUDIO_MIX, "Audio Mixer", R.drawable.ic_baseline_graphic_eq_24)
	));

	/**
	 * Each listener is created once per fragment and shared by every holder bound to that feature,
	 * so rebinding a recycled holder just swaps the reference.
	 */
	private final View.OnClickListener MovieSoundAction = v -> 
	{
		Intent intent = new Intent(getContext(), MovieSoundActivity.class);
		intent.putExtra("MOVIE_TYPE", "movie_sound");
		startActivityForResult(intent, 0);
	};
	
	private final View.OnClickListener CoverMovieAction = v -> 
	{
		Intent intent = new Intent(getContext(), CoverMovieMaker.class);
		intent.putExtra("MOVIE_TYPE", "cover");
		startActivityForResult(intent, 0);
	};
	
	private final View.OnClickListener GIFMovieAction = v -> 
	{
		Intent gifMovieMaker = new Intent(getContext(), GIFMovieMaker.class);
		startActivity(gifMovieMaker);
	};

	/**
	 * The AudioActivity launches differ only in the int stored under key_audio_ops; the listeners
	 * in this class use the distinct values 0 to 6, and reusing a value would open the same screen
	 * from two tiles.
	 */
	private final View.OnClickListener SmartRecorderAction = v ->
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 0);
		startActivityForResult(intent, 0);
	};

	private final View.OnClickListener AudioByteAction = v ->
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 4);
		startActivityForResult(intent, 0);
	};

	private final View.OnClickListener LantaZoAction = v -> 
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 1);
		startActivityForResult(intent, 0);
	};

	/**
	 * Bound to the Audio Editor tile in EssentialsFeatureAdapter and sends operation code 3.
	 */
	private final View.OnClickListener BraveVelAction = v -> 
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 3);
		startActivityForResult(intent, 0);
	};

	private final View.OnClickListener AudioMergerAction = v -> 
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 2);
		startActivityForResult(intent, 0);
	};

	private final View.OnClickListener AudioNarratorAction = v -> 
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 5);
		startActivityForResult(intent, 0);
	};

	private final View.OnClickListener AudioMixingAction = v ->
	{
		Intent intent = new Intent(getContext(), AudioActivity.class);
		intent.putExtra("key_audio_ops", 6);
		startActivityForResult(intent, 0);
	};

	/**
	 * Inflates the layout, gets the view models, wires the three feature lists and every button,
	 * and caches the recent-work views. It fills no data itself; the card is populated later in
	 * onResume through updateRecentWork.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.landing_fragment, container, false);

		// Show Navigation Drawer as side menu
		view.findViewById(R.id.openNavDrawer).setOnClickListener(v -> mListener.openNavigationDrawer());
		
		// Scoped to this fragment, so it is discarded along with it.
		mMediaStoreViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);
		// Scoped to the activity, so another fragment of the same activity gets this same instance
		// and sees values posted here.
		mLibraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);
		mAdsViewContainer = view.findViewById(R.id.ad_view_container);
		// Each list pairs its own adapter with a horizontal LinearLayoutManager; setHasFixedSize
		// holds because the backing static lists never change while shown.
		RecyclerView audioFeatureList = view.findViewById(R.id.audio_features);
		audioFeatureList.setHasFixedSize(true);
		audioFeatureList.setAdapter(new AudioFeatureAdapter());
		audioFeatureList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		RecyclerView videoFeatureList = view.findViewById(R.id.video_features);
		videoFeatureList.setHasFixedSize(true);
		videoFeatureList.setAdapter(new VideoFeatureAdapter());
		videoFeatureList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		RecyclerView essentialsFeatureList = view.findViewById(R.id.essentials_features);
		essentialsFeatureList.setHasFixedSize(true);
		essentialsFeatureList.setAdapter(new EssentialsFeatureAdapter());
		essentialsFeatureList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

		// All six promotion buttons share one listener, which tells them apart by view id.
		view.findViewById(R.id.app_fb_like).setOnClickListener(promotionBtnClick);
		view.findViewById(R.id.app_visit_fb).setOnClickListener(promotionBtnClick);
		view.findViewById(R.id.app_visit_web).setOnClickListener(promotionBtnClick);
		view.findViewById(R.id.app_rating).setOnClickListener(promotionBtnClick);
		view.findViewById(R.id.app_premium).setOnClickListener(promotionBtnClick);
		view.findViewById(R.id.app_share).setOnClickListener(promotionBtnClick);
		// Opens the premium screen by tag, the same action as the app_premium branch of
		// promotionBtnClick.
		view.findViewById(R.id.go_premium).setOnClickListener(v -> mListener.loadFragmentByTag("FRG_TAG_PREMIUM"));

		voTitle = view.findViewById(R.id.vo_title);
		voArtist = view.findViewById(R.id.vo_artist);
		voAlbum = view.findViewById(R.id.vo_album);
		voAlbumArt = view.findViewById(R.id.vo_ablum_art);
		adView = view.findViewById(R.id.adView);
		voRecentWorkView = view.findViewById(R.id.recent_work);
		mAdViewHolder = view.findViewById(R.id.adViewHolder);

		// The return value is not used here.
		VoiceOverUtils.premiumUser(getContext());
		// Banner ads are never loaded; the ad holder is always hidden
		if(false)
		{
			BannerAds.getInstance().initAdsManager(getContext());
			BannerAds.getInstance().loadLandingBanner(getContext(), mAdsViewContainer);
		}
		else
			mAdViewHolder.setVisibility(View.GONE);

		// The library fragment is loaded first, then the path is posted; postValue delivers on the
		// main thread later, so observers of the activity-scoped view model receive the path after
		// this click returns.
		voRecentWorkView.setOnClickListener(v -> {
			mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY_AUDIO");
			mLibraryViewModel.mUpdateAudioInfo.postValue(mRecentWorkFile);
		});

		return view;
	}

	/**
	 * Fills or hides the recent-work card; runs from onResume, after onCreateView has set the view
	 * fields it writes to. It returns early when the fragment is detached.
	 */
	private void updateRecentWork()
	{
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;

		// A null path or a missing file hides the card; the query paths below return without
		// touching visibility, so the card keeps whatever state it had before.
		mRecentWorkFile = VoiceOverUtils.getRecentProjectFile(activity);
		if(mRecentWorkFile == null)
		{
			voRecentWorkView.setVisibility(View.GONE);
			return;
		}

		if(!new File(mRecentWorkFile).exists())
		{
			voRecentWorkView.setVisibility(View.GONE);
			return;
		}


		// Matches the project by its absolute path in the DATA column; a path of a file MediaStore
		// has not indexed yields an empty cursor.
		Cursor cursor = activity.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				MediaStore.Audio.Media.DATA + " = ? ",
				new String[]{mRecentWorkFile},
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER
		);

		// A null cursor leaves the card as it was.
		if(cursor == null)
			return;

		// The cursor is closed before the early return, so it is never left open on this path.
		if(cursor.getCount() == 0)
		{
			cursor.close();
			return;
		}

		// Only the first matching row is read; any duplicate rows for the same path are ignored.
		cursor.moveToFirst();
		@SuppressLint("Range") String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		@SuppressLint("Range") String trackName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		@SuppressLint("Range") String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		@SuppressLint("Range") long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		cursor.close();

		voRecentWorkView.setVisibility(View.VISIBLE);
		voTitle.setText(trackName);
		voArtist.setText(artist);
		voAlbum.setText(albumName);

		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		Uri trackUri = ContentUris.withAppendedId(sArtworkUri, albumId);

		// The placeholder is shown while loading, and Glide ties the request to this fragment's
		// lifecycle through with(this).
		RequestOptions options = new RequestOptions()
				.centerCrop()
				.placeholder(R.drawable.default_albumart);

		Glide
				.with(this)
				.load(trackUri)
				.apply(options)
				.into(voAlbumArt);
	}

	/**
	 * One listener for all six promotion buttons; it does nothing when the fragment is no longer
	 * attached to an activity.
	 */
	private View.OnClickListener promotionBtnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			FragmentActivity activity = getActivity();
			if(activity == null)
				return;

			// Branches on the clicked view's id; an id with no case falls through and does
			// nothing.
			switch (view.getId())
			{
				// Tries the page URL from vo_utilities first, then the constant FACEBOOK_URL, and
				// shows a toast only when no installed app can handle either one.
				case  R.id.app_fb_like:
				{
					// use a web intent
					Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(vo_utilities.getFacebookPageURL(activity)));
					PackageManager packageManager = activity.getPackageManager();
					// find an app to open the intent as webpage
					if (web.resolveActivity(packageManager) != null)
					{
						startActivity(web);
					}
					else
					{
						// Reached only when no activity resolves the first URL.
						Intent fbAppWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(VoiceOverConstants.FACEBOOK_URL));
						if (fbAppWeb.resolveActivity(packageManager) != null)
						{
							startActivity(fbAppWeb);
						}
						else
						{
							Toast.makeText(getContext(), "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
				// Follows exactly the same two-step fallback as the like button.
				case R.id.app_visit_fb:
				{
					// use a web intent
					Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(vo_utilities.getFacebookPageURL(activity)));
					PackageManager packageManager = activity.getPackageManager();

					// find an app to open the intent as webpage
					if (web.resolveActivity(packageManager) != null)
					{
						startActivity(web);
					}
					else
					{
						Intent fbAppWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(VoiceOverConstants.FACEBOOK_URL));
						if (fbAppWeb.resolveActivity(packageManager) != null)
						{
							startActivity(fbAppWeb);
						}
						else
						{
							Toast.makeText(getContext(), "Can't open Facebook page!", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
				// Builds the feedback dialog from three string resources and shows it with the
				// activity's support fragment manager.
				case R.id.app_rating:
				{
					// UserFeedback dialog
					UserFeedback userFeedback = UserFeedback.newInstance(
							getResources().getString(R.string.enjoying_vo),
							getResources().getString(R.string.enjoying_vo_no),
							getResources().getString(R.string.enjoying_vo_yes)
					);

					if (getActivity() != null)
					{
						userFeedback.show(getActivity().getSupportFragmentManager(), "User Feedback");
					}
				}
				break;
				// Builds a plain-text share and lets the user pick the target app through the
				// system chooser.
				case R.id.app_share:
				{
					// Any exception thrown while building or starting the share is caught and
					// dropped, so the tap then has no visible effect.
					try
					{
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VoiceOver");
						String shareMessage = "\n Try out this application\n\n";
						int mobileServiceProvider = MobileServiceProvider.getInstance().getMobileServiceProvider();
						// Provider 0 appends a Play Store link built from the package name, and
						// provider 1 appends the store link used for that provider; any other
						// value shares the message without a link.
						switch (mobileServiceProvider)
						{
							case 0:
								shareMessage = shareMessage + "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
								break;
							case 1:
								shareMessage = shareMessage + "https://appgallery.huawei.com/#/app/YOUR_APP_ID";
								break;
						}

						sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						startActivity(Intent.createChooser(sendIntent, "Share via"));
					}
					catch (Exception e)
					{
					}
				}
				break;
				// Opens the site in a browser only when some app can handle the view intent;
				// otherwise the tap is ignored.
				case R.id.app_visit_web:
				{
					// use a web intent
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voiceover-app.example"));
					if (browser.resolveActivity(activity.getPackageManager()) != null)
					{
						startActivity(browser);
					}
				}
				break;
				// Opens the premium screen through the host activity.
				case R.id.app_premium:
				{
					mListener.loadFragmentByTag("FRG_TAG_PREMIUM");
				}
				break;
			}
		}
	};
	
	/**
	 * One tile: the id used to pick its click action, the label shown, and the drawable resource
	 * used as the icon background.
	 */
	private static class Feature
	{
		int featureID;
		
		String featureName;
		
		int featureDrawableResID;
		
		Feature(int id, String name, int resId)
		{
			featureID = id;
			featureName = name;
			featureDrawableResID = resId;
		}
	}
	
	/**
	 * Adapter for the video tiles; it reads VideoFeature by position and picks the listener from
	 * the feature's id.
	 */
	private class VideoFeatureAdapter extends RecyclerView.Adapter<VideoFeatureAdapter.VideoFeatureViewHolder>
	{
		int mPosition = 0;
		
		@NonNull
		@Override
		public VideoFeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_feature, parent, false);
			VideoFeatureViewHolder viewHolder = new VideoFeatureViewHolder(view);
			viewHolder.itemView.setTag(viewHolder);
			
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(@NonNull VideoFeatureViewHolder holder, int position)
		{
			holder.mFeatureName.setText(VideoFeature.get(position).featureName);
			holder.mFeatureDrawable.setBackgroundResource(VideoFeature.get(position).featureDrawableResID);

			// Each matched case sets both the listener and the background; an id with no case
			// would leave a recycled holder with its previous listener.
			switch (VideoFeature.get(position).featureID)
			{
				case VIDEO_FEATURE_MOVIE_SOUND:
					holder.mFeatureView.setOnClickListener(MovieSoundAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;
					
				case VIDEO_FEATURE_COVER_MOVIE:
					holder.mFeatureView.setOnClickListener(CoverMovieAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;
					
				case VIDEO_FEATURE_GIF_MOVIE:
					holder.mFeatureView.setOnClickListener(GIFMovieAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;
			}
			
			mPosition = holder.getAdapterPosition();
		}
		
		@Override
		public int getItemCount()
		{
			return VideoFeature.size();
		}
		
		class VideoFeatureViewHolder extends RecyclerView.ViewHolder
		{
			ImageView mFeatureDrawable;
			TextView mFeatureName;
			CardView mFeatureView;
			LinearLayout mCardView;
			VideoFeatureViewHolder(View view)
			{
				super(view);
				mFeatureDrawable = view.findViewById(R.id.feature_drawable);
				mFeatureName = view.findViewById(R.id.feature_name);
				mFeatureView = view.findViewById(R.id.feature_view);
				mCardView = view.findViewById(R.id.card_view);
			}
		}
	}

	/**
	 * Adapter for the audio tiles, shaped like the video adapter but backed by AudioFeature and
	 * the AUDIO_FEATURE_* ids.
	 */
	private class AudioFeatureAdapter extends RecyclerView.Adapter<AudioFeatureAdapter.AudioFeatureViewHolder>
	{
		int mPosition = 0;

		@NonNull
		@Override
		public AudioFeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_feature, parent, false);
			AudioFeatureViewHolder viewHolder = new AudioFeatureViewHolder(view);
			viewHolder.itemView.setTag(viewHolder);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull AudioFeatureViewHolder holder, int position)
		{
			holder.mFeatureName.setText(AudioFeature.get(position).featureName);
			holder.mFeatureDrawable.setBackgroundResource(AudioFeature.get(position).featureDrawableResID);

			// Ids 0, 1 and 2 map to the recorder, LantaZo and narrator listeners, which send
			// operation codes 0, 1 and 5.
			switch (AudioFeature.get(position).featureID)
			{
				case AUDIO_FEATURE_SMART_RECORDER:
					holder.mFeatureView.setOnClickListener(SmartRecorderAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;

				case AUDIO_FEATURE_LANTAZO:
					holder.mFeatureView.setOnClickListener(LantaZoAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;

				case AUDIO_FEATURE_AUDIO_NARRATOR:
					holder.mFeatureView.setOnClickListener(AudioNarratorAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;
			}

			mPosition = holder.getAdapterPosition();
		}

		@Override
		public int getItemCount()
		{
			return AudioFeature.size();
		}

		class AudioFeatureViewHolder extends RecyclerView.ViewHolder
		{
			ImageView mFeatureDrawable;
			TextView mFeatureName;
			CardView mFeatureView;
			LinearLayout mCardView;
			AudioFeatureViewHolder(View view)
			{
				super(view);
				mFeatureDrawable = view.findViewById(R.id.feature_drawable);
				mFeatureName = view.findViewById(R.id.feature_name);
				mFeatureView = view.findViewById(R.id.feature_view);
				mCardView = view.findViewById(R.id.card_view);
			}
		}
	}

	/**
	 * Adapter for the essentials tiles, backed by EssentialsFeature; it differs in also setting a
	 * default card background before the switch.
	 */
	private class EssentialsFeatureAdapter extends RecyclerView.Adapter<EssentialsFeatureAdapter.EssentialsFeatureViewHolder>
	{
		int mPosition = 0;

		@NonNull
		@Override
		public EssentialsFeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_feature, parent, false);
			EssentialsFeatureViewHolder viewHolder = new EssentialsFeatureViewHolder(view);
			viewHolder.itemView.setTag(viewHolder);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull EssentialsFeatureViewHolder holder, int position)
		{
			holder.mFeatureName.setText(EssentialsFeature.get(position).featureName);
			holder.mFeatureDrawable.setBackgroundResource(EssentialsFeature.get(position).featureDrawableResID);
			// This background stays only for an id that matches no case below; each of the four
			// listed ids replaces it.
			holder.mCardView.setBackgroundResource(R.drawable.audio_filter_background);

			// Editor, bytes, merge and mix map to operation codes 3, 4, 2 and 6 through their
			// listeners.
			switch (EssentialsFeature.get(position).featureID)
			{
				case ESSENTIALS_FEATURE_AUDIO_EDITOR:
					holder.mFeatureView.setOnClickListener(BraveVelAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;

				case ESSENTIALS_FEATURE_AUDIO_BYTE:
					holder.mFeatureView.setOnClickListener(AudioByteAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;

				case ESSENTIALS_FEATURE_AUDIO_MERGE:
					holder.mFeatureView.setOnClickListener(AudioMergerAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;

				case ESSENTIALS_FEATURE_AUDIO_MIX:
					holder.mFeatureView.setOnClickListener(AudioMixingAction);
					holder.mCardView.setBackgroundResource(R.drawable.effect_background);
					break;
			}

			mPosition = holder.getAdapterPosition();
		}

		@Override
		public int getItemCount()
		{
			return EssentialsFeature.size();
		}

		class EssentialsFeatureViewHolder extends RecyclerView.ViewHolder
		{
			ImageView mFeatureDrawable;
			TextView mFeatureName;
			CardView mFeatureView;
			LinearLayout mCardView;
			EssentialsFeatureViewHolder(View view)
			{
				super(view);
				mFeatureDrawable = view.findViewById(R.id.feature_drawable);
				mFeatureName = view.findViewById(R.id.feature_name);
				mFeatureView = view.findViewById(R.id.feature_view);
				mCardView = view.findViewById(R.id.card_view);
			}
		}
	}

	/**
	 * Public no-argument constructor that the fragment framework calls when it recreates the
	 * fragment.
	 */
	public LandingFragment()
	{
	}
	
	/**
	 * Fails fast with a RuntimeException when the host context does not implement
	 * HomeActivityInterface, since every navigation action goes through mListener.
	 */
	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);
		if(context instanceof HomeActivityInterface)
		{
			mListener = (HomeActivityInterface) context;
		}
		else
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
	}
	
	/**
	 * Pauses the banner view when the layout provides one.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (adView != null)
			adView.pause();
	}
	
	/**
	 * Resumes the ad view, then refreshes the recent-work card, so the card is rebuilt each time
	 * the screen returns to the foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();

		updateRecentWork();
	}
	
	/**
	 * Destroys the ad view before the superclass teardown; adView stays null if the layout has no
	 * adView id.
	 */
	@Override
	public void onDestroy()
	{
		if (adView != null)
			adView.destroy();
		
		super.onDestroy();
	}
}
