/*
 * Loads image-game content off the main thread with AsyncTasks and hands each result to a callback
 * in onPostExecute. Bitmaps can come back with a blurred copy. The game list and the meta list are
 * read from bundled asset files and parsed with Gson. pendingTasks holds the two list tasks from
 * start until completion. generateLetters builds the 12 letter tiles for a puzzle from a hint plus
 * weighted random letters.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.RenderScript;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ImageGameMetaModel;
import com.elmerel.common.models.ImageGameModel;
import com.elmerel.common.utilities.Utilities;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageGameLoader {
	/**
	 * loadGame and loadMetaList add a task here and the task removes itself after calling its
	 * listener; image tasks are never added.
	 */
	private static List<Object> pendingTasks = Collections.synchronizedList(new ArrayList<Object>());

	public static class ImageResult{
		public Bitmap original,blurred;
		public ImageResult(Bitmap orig, Bitmap blurred){
			this.original = orig;
			this.blurred = blurred;
		}
	}

	public static interface ImageCallback{
		public void onImageReady(ImageResult data);
	}

	/**
	 * The asset path is "Images/" plus the model's ImageFile; the callback receives null if the
	 * bitmap could not be loaded.
	 */
	public static void loadImage(Context context, ImageCallback callback, ImageGameModel model, boolean addBlur) {
		new ImageBlurTask(context, callback, addBlur).execute("Images/"+model.ImageFile);
	}

	/**
	 * Always returns exactly 12 letters: hint characters fill the first slots and random letters
	 * fill the rest. Only the first 12 characters of a longer hint are used. Each character must
	 * be a lowercase a to z, because ch - 'a' indexes the weight array.
	 */
	public static List<Character> generateLetters(String hint) {
		List<Character> letters = new ArrayList<Character>();
		
		// weights of the letters a-z
		double letter_freq[] = 
		    {   8.15,  1.49,  2.78,  4.25, 12.7,  2.22,  2.01,  6.09, 6.96,
		        0.15,  0.77,  4.02,  2.4  ,6.75,  7.5   ,  1.92,   .095,  5.98,
		        6.33,  9.05,  2.76,   .98,  2.36,  0.15, 1.97,  .074
		    };
		
		int ALPHABET_SIZE = 26;
		int MAX_REQ_LETTERS = 12;
		
		// sum of all weights
		
		double total = 0;
		int k = 0;
		for (k = 0; k < ALPHABET_SIZE; k++) {
			total += letter_freq[k];
		}
		
		for (int i = 0; i < MAX_REQ_LETTERS; i++) {
			char ch;
			
			// if we have a free place, generate a new letter
			// according to the current distribution
			
			if (i >= hint.length()) {
				// rand is scaled into [0, total) and weights are subtracted in alphabet order
				// until it drops to zero or below. Example: with the starting weights and rand *
				// total = 9.0, taking off 8.15 leaves 0.85, then taking off 1.49 gives -0.64, so
				// 'b' is chosen.
				double rand = Math.random();
				
				rand *= total;
				int chpos = -1;
				for (k = 0; k < ALPHABET_SIZE; k++) {
					rand -= letter_freq[k];
					if (rand <= 0) {
						chpos = k;
						break;
					}
				}
				ch = (char) (chpos + (int) 'a');
			}
			else {
				ch = hint.charAt(i);
			}
			
			// lower the weight of the chosen letter,
			// so repeats become less likely
			
			int chpos = ch - 'a';
			// The old weight is taken out of total and the new one added back, so total stays the
			// sum of the current weights for the next draw.
			total -= letter_freq[chpos];
			
			// Each pick multiplies the weight by 12/26, about 0.46; for example 'e' drops from
			// 12.7 to about 5.86, and to about 2.70 after a second pick.
			letter_freq[chpos] *= (double) MAX_REQ_LETTERS / (double) ALPHABET_SIZE;
			
			total += letter_freq[chpos];
			
			letters.add(ch);
		}
		
		// Shuffling mixes the hint letters in with the random ones instead of leaving them at the
		// front.
		Collections.shuffle(letters);

	    return letters;
	}

	/**
	 * The game list is read from the asset "OfflineLists/ImageGame." followed by the meta's
	 * ListId.
	 */
	public static void loadGame(GameListCallback listener, ImageGameMetaModel meta) {
		AsyncTask<Void, Void, List<ImageGameModel>> task = new GameListTask(meta, listener);
		pendingTasks.add(task);
		task.execute();
	}

	public static void loadMetaList(MetaListCallback listener) {
		AsyncTask<Void, Void, List<ImageGameMetaModel>> task = new MetaListTask(listener);
		pendingTasks.add(task);
		task.execute();
	}

	private static class ImageBlurTask extends AsyncTask<String,Void,ImageResult>{
		ImageCallback callback;
		private final boolean blur;
		private Context context;

		public ImageBlurTask(Context context, ImageCallback callback, boolean addBlur) {
			this.callback = callback;
			blur = addBlur;
			this.context = context;
		}

		/**
		 * Returns a blurred copy at 40% of the source size, not at the original size; for example
		 * a 1000x600 source gives a 400x240 result.
		 */
		public static Bitmap blurBitmap(Bitmap map, Context context){
			// downscale first, the blur runs on the smaller copy
			float scale = 0.4f;

			int width = Math.round(map.getWidth() * scale);
			int height = Math.round(map.getHeight() * scale);
			map = Bitmap.createScaledBitmap(map, width, height, false);

			// A copy of the scaled bitmap serves as the output target, so the blur does not write
			// into its own input.
			Bitmap outputBitmap = Bitmap.createBitmap(map);

			RenderScript rs = RenderScript.create(context);

			androidx.renderscript.ScriptIntrinsicBlur blurScript = androidx.renderscript.ScriptIntrinsicBlur.create(rs, androidx.renderscript.Element.U8_4(rs));

			androidx.renderscript.Allocation allIn = androidx.renderscript.Allocation.createFromBitmap(rs, map);
			androidx.renderscript.Allocation allOut = androidx.renderscript.Allocation.createFromBitmap(rs, outputBitmap);

			blurScript.setRadius(7.5f);

			blurScript.setInput(allIn);
			blurScript.forEach(allOut);

			// forEach writes into the allocation, and copyTo moves the blurred pixels back into
			// outputBitmap.
			allOut.copyTo(outputBitmap);

			return outputBitmap;
		}

		@Override
		protected ImageResult doInBackground(String... path) {
			Bitmap src = Utilities.loadBitmap(path[0]);
			Bitmap dest = null;
			
			if(src == null) {
				return null;
			}
			// When blur is off, blurred in the result stays null.
			if(blur)dest = blurBitmap(src, context);

			return new ImageResult(src, dest);
		}
		
		@Override
		protected void onPostExecute(ImageResult result) {
			// Runs on the main thread and may pass null when the source bitmap failed to load.
			callback.onImageReady(result);
		}
	}

	public static interface GameListCallback{
		public void onGamesLoaded(List<ImageGameModel> games);
	}

	private static class GameListTask extends AsyncTask<Void, Void, List<ImageGameModel>> {
		private GameListCallback listener;
		private ImageGameMetaModel meta;

		GameListTask(ImageGameMetaModel meta, GameListCallback listener) {
			this.listener = listener;
			this.meta = meta;
		}

		@Override
		protected List<ImageGameModel> doInBackground(Void... params) {
			try {
				InputStream in = Utilities.readAssetStream("OfflineLists/ImageGame."+meta.ListId,
						BritannicaAppliction.getInstance());
				String inputString = Utilities.readStream(in);
				in.close();
				com.google.gson.Gson mapper = new com.google.gson.Gson();
				Type type = new com.google.gson.reflect.TypeToken<List<ImageGameModel>>() {
				}.getType();
				List<ImageGameModel> list = (List<ImageGameModel>) mapper.fromJson(inputString, type);
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any read or parse failure gives null, so onGamesLoaded can receive a null list.
			return null;
		}

		@Override
		protected void onPostExecute(List<ImageGameModel> result) {
			listener.onGamesLoaded(result);
			pendingTasks.remove(this);
		}

	}

	public static interface MetaListCallback{
		public void onMetaLoaded(List<ImageGameMetaModel> metas);
	}

	private static class MetaListTask extends AsyncTask<Void, Void, List<ImageGameMetaModel>> {
		private MetaListCallback listener;

		public MetaListTask(MetaListCallback listener) {
			this.listener = listener;
		}

		@Override
		protected List<ImageGameMetaModel> doInBackground(Void... params) {
			try {
				InputStream in = Utilities.readAssetStream("OfflineLists/ImageGameMeta.txt",
						BritannicaAppliction.getInstance());
				String inputString = Utilities.readStream(in);
				in.close();
				com.google.gson.Gson mapper = new com.google.gson.Gson();
				Type type = new com.google.gson.reflect.TypeToken<List<ImageGameMetaModel>>() {
				}.getType();
				List<ImageGameMetaModel> list = (List<ImageGameMetaModel>) mapper.fromJson(inputString, type);
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// As with game lists, any failure gives the listener a null list.
			return null;
		}

		@Override
		protected void onPostExecute(List<ImageGameMetaModel> result) {
			listener.onMetaLoaded(result);
			pendingTasks.remove(this);
		}

	}
}
