/*
 * Fetches a dictionary translation for one word with an HTTP GET and delivers it to the dictionary
 * screen. The constructor builds the request URL. load decrypts the text it is given and turns it
 * into a TranslationResult or an error message string, and save passes that object on to the
 * activity. Failures set the inherited error field and give null.
 */
package dictionary.search;

import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.BaseFetchTask;
import com.elmerel.dictionary.activities.DictionaryActivity;

import app.config.HttpMethod;
import app.model.TranslationResult;
import app.config2.WebServiceUrls;
import app.R;
import app.text.AesCrypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SearchRequest extends BaseFetchTask
{
	DictionaryActivity activity;
	static String logTag = "SearchController";

	public SearchRequest(DictionaryActivity $caller, String $componentWord, String $removeResult)
	{
		super(HttpMethod.GET,0L, null);

		this.activity = $caller;
		// Percent signs are replaced before the other percent-encodings, so the % those encodings
		// insert is not encoded again.
		String $htmlComponet = "";
		// Example: "  new york " becomes "new%20york". Quotes become "^" and backslashes become
		// "/", and percent signs, spaces, question marks, hashes and ampersands are percent-encoded here.
		$htmlComponet = $componentWord.trim().replace("\"", "^").replace("\\", "/")
		.replace("%", "%25").replace(" ", "%20").replace("?", "%3F").replace("#", "%23")
		.replace("&", "%26");

		url = WebServiceUrls.translateUrl + $htmlComponet;

		// removeResult is appended as it is; the word's own ? was encoded above, so this is the
		// only query separator.
		if ($removeResult != null)
		{
			url += "?removeResult=" + $removeResult;
		}
		requiresLogin = true;
		Log.d(logTag,"dic url: "+ url);
	}

	
	private Object validateResult(String jsonIn)
	{
		try
		{
			// Error messages are passed through as-is instead of being parsed
			if (this.activity.getString(R.string.noInternetMessage).equals(jsonIn))
			{
				return this.activity.getString(R.string.noInternetMessage);
			}
			else if (this.activity.getString(R.string.serverErrorMessage).equals(jsonIn))
			{
				return this.activity.getString(R.string.serverErrorMessage);
			}
			else
			{
				// The parser catches its own errors and returns null, so a bad payload usually
				// arrives as null without error being set.
				TranslationResult parsresults = TranslationResult
						.ConvertJSONResultsToTranslationResultObject(jsonIn,
								this.activity);

				return parsresults;
			}
		}
		catch (Exception e)
		{
			error = e;
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e, jsonIn);
			Log.e("ValidateServiceResult","Error ValidateServiceResult. input json=<InputStart>" + jsonIn + "<InputEnd>. Exception='"	+ e.toString() + "'");
			return null;
		}
	}
	
	@Override
	public Object load(String jsonIn)
	{
		Object res = null;
		try
		{
			// The body is decrypted with AesCrypto before validation; a security or I/O error
			// there sets error and leaves the result null.
			res = validateResult(  AesCrypto.decryptString(jsonIn, "DECRYPTION_KEY_PLACEHOLDER"));
		}
		catch (GeneralSecurityException e)
		{
			error = e;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			error = e;
			e.printStackTrace();
		}
		return res;

	}
	
	@Override
	public void save(Object data)
	{
		// The base handling runs before the activity sees the data, which may be a
		// TranslationResult, an error message string or null.
		this.handleResult(data);
		this.activity.handleTranslationResult(data);

	}

}
