/*
 * Turns a dictionary search response in JSON into one result object for the screens.
 * ConvertJSONResultsToTranslationResultObject reads each field under keys taken from string
 * resources. Static helpers turn arrays into lists: plain strings, WordEntry objects with their
 * meanings, examples and synonym blocks, and content results. The parsed parts then go to the
 * constructor, which wraps non-empty suggestion lists with localized headers, tags each word entry
 * with its translation direction and copies the content list. A failure in the top-level
 * conversion returns null, while the per-word helpers log their failures and return what they
 * built.
 */
package app.model;

import android.content.Context;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.config.AppConfig;
import app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationResult 
{
	private static String LOG_TAG = "TRANSLATION_RESULT_OBJECT";
	/**
	 * Read straight from each word object with getString, so a word lacking either key throws, and
	 * ParseWordList catches that.
	 */
	private static final String WOTD_IMAGE_CAPTION = "WOTDtooltip";
	public static final String WOTD_IMAGE_URL = "WOTDimageURL";
	private String resultType;
	private String status;
	/**
	 * Each suggestion list is null when its source array was empty; see createSuggestionList.
	 */
	private SuggestionList alternateList;
	private SuggestionList alternateListL2;
	private SuggestionList reviseList;
	private SuggestionList reviseListL2;
	private SuggestionList correctionList;
	private SuggestionList correctionListL2;
	private String query;
	private String translationType;
	/**
	 * Main word entries tagged with translationType; they also include the words from the related
	 * blocks.
	 */
	private List<WordEntry> words;
	/**
	 * Second-direction word entries, tagged with the name passed as $translationNameL2.
	 */
	private List<WordEntry> words_L2;
	private List<ContentTranslationResult> wikipediaResultsList;
	/**
	 * Boxed, but the parser passes a primitive, so results built there never hold null.
	 */
	private Boolean shouldUseMachineTranslate;
	private MachineTranslation machineTranslateObject;

	/**
	 * These keys are literals rather than string resources.
	 */
	private static String SERVICE_URL_TAG_SYNONYMLIST = "SynonymsList";
	private static String SERVICE_URL_TAG_RELATED_PHARSES = "QueryRelatedCollocations";
	/**
	 * Public and stored as given; the parser always passes an object, whose list may be empty.
	 */
	public RelatedPhrases RelatedPharsesList;

	/**
	 * Builds the result from parts that are already parsed. Every list argument and
	 * $translationType must be non-null, because their sizes are read and equals is called on them
	 * directly.
	 */
	public TranslationResult(String $resultType, String $status, List<String> $alternateList,
			List<String> $alternateListL2,
			String $query, List<String> $reviseList, List<String> $reviseListL2, List<String> $correctionList,
			List<String> $correctionListL2, String $translationType, String $translationNameL2,
			List<WordEntry> $words,	List<WordEntry> $words_L2, List<ContentTranslationResult> $wikipediaResultsList ,Boolean $shouldUseMachineTranslate,
			MachineTranslation $machineTranslateObject, RelatedPhrases $relatedPhrases)
	{
		resultType = $resultType;
		status = $status;
		// L1 mode is on when the type equals AppConfig.l2ToL1; it picks the L1 headers for the
		// main alternate, revise and correction lists.
		boolean isL1Mode = ($translationType.equals(AppConfig.l2ToL1));
		// Headers come from the application instance, so the application must be created before
		// this runs.
		Context application = BritannicaAppliction.getInstance();

		// Main lists carry "L2" as the language to remove and the second-direction lists carry
		// "L1"; an empty list yields null instead of a SuggestionList.
		alternateList = createSuggestionList($alternateList, "L2", application.getString(isL1Mode ? R.string.alternateHeaderL1 : R.string.alternateHeaderL2));
		alternateListL2 = createSuggestionList($alternateListL2, "L1", application.getString(R.string.alternateHeaderL1));

		query = $query;
		reviseList = createSuggestionList($reviseList, "L2", application.getString(isL1Mode ? R.string.reviseHeaderL1 : R.string.reviseHeaderL2));
		reviseListL2 = createSuggestionList($reviseListL2, "L1", application.getString(R.string.revisedHeader));

		// In L1 mode the correction list takes the revised header rather than a correction header.
		correctionList = createSuggestionList($correctionList, "L2", application.getString(isL1Mode ? R.string.revisedHeader : R.string.correctionHeaderL2));
		correctionListL2 = createSuggestionList($correctionListL2, "L1", application.getString(R.string.revisedHeader));

		translationType = $translationType;
		// AddWordObjects writes the direction into the passed entries themselves, so the caller's
		// WordEntry objects change as well.
		words = AddWordObjects($words, $translationType);
		words_L2 = AddWordObjects($words_L2, $translationNameL2);
		// The content results are copied into a new list, so later changes to the argument list do
		// not reach this object.
		wikipediaResultsList = new ArrayList<ContentTranslationResult>($wikipediaResultsList.size());

		for (int i = 0; i < $wikipediaResultsList.size(); i++)
		{
			wikipediaResultsList.add($wikipediaResultsList.get(i));
		}

		shouldUseMachineTranslate = $shouldUseMachineTranslate;
		machineTranslateObject =$machineTranslateObject;
		RelatedPharsesList =$relatedPhrases;
	}

	/**
	 * Returns a new list holding the same WordEntry instances in the same order, each with
	 * translationDirection set; an empty input gives an empty list.
	 */
	private List<WordEntry> AddWordObjects(List<WordEntry> words, String translationDirection)
	{
		List<WordEntry> wordList = new ArrayList<WordEntry>(words.size());

		for (int i = 0; i < words.size(); i++)
		{
			WordEntry tmp = words.get(i);
			tmp.translationDirection = translationDirection;
			wordList.add(tmp);
		}

		return wordList;
	}



	public SuggestionList getAlternateList() 
	{
		return alternateList;
	}

	public String getQuery() 
	{
		return query;
	}


	public String getResultType() 
	{
		return resultType;
	}


	public SuggestionList getReviseList() 
	{
		return reviseList;
	}


	public String getStatus() 
	{
		return status;
	}


	public String getTranslationType() 
	{
		return translationType;
	}

	public List<WordEntry> getWords()
	{
		return words;
	}
	
	public List<WordEntry> getWords_L2()
	{
		return words_L2;
	}

	public List<ContentTranslationResult> getWikipediaResultsList() 
	{
		return wikipediaResultsList;
	}
	
	/**
	 * Parses the response JSON into a TranslationResult. Result type, status, query, translation
	 * type and the machine translate flag are required; list-valued keys may be absent or null and
	 * then become empty lists. Malformed JSON or a missing required key is logged together with
	 * the input, and null is returned.
	 */
	public static TranslationResult ConvertJSONResultsToTranslationResultObject(String $json, Context $context)
	{
		TranslationResult jsonResults = null;
		try
		{
			JSONObject json=new JSONObject($json);

			String $resultType = json.getString($context.getString(R.string.resultTypeKey));
			String $status = json.getString($context.getString(R.string.statusKey));

			// Alternate, revise and correction arrays hold objects, and only the value under the
			// item key of each object is kept.
			List<String> $suggestList = ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.alternateKey), $context.getString(R.string.alternateItemKey));
			List<String> $suggestListL2 = ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.alternateL1Key), $context.getString(R.string.alternateItemKey));

			String $query = json.getString($context.getString(R.string.queryKey));

			List<String> $reviseList =  ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.reviseKey), $context.getString(R.string.reviseItemKey));
			List<String> $reviseListL2 =  ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.reviseL1Key),  $context.getString(R.string.reviseItemKey));

			List<String> $correctionList =  ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.correctionKey), $context.getString(R.string.correctionItemKey));
			List<String> $correctionListL2 =  ConvertJSONStringArrayToArrayListString(json, $context.getString(R.string.correctionL1Key),$context.getString(R.string.correctionItemKey));
			
			String $translationType = json.getString($context.getString(R.string.translationTypeKey));
			
			// ParseWordList catches its own errors, so a broken word list gives an empty or
			// partial list here rather than failing the whole result.
			List<WordEntry> $wordsList = ParseWordList(json,  $context, $context.getString(R.string.wordListKey));

			List<WordEntry> $wordsList_Translation = ParseWordList(json,  $context, $context.getString(R.string.wordListL2Key));

			List<ContentTranslationResult> $resultList2 = null;
			int $wikiListKey = R.string.wikipediaListKey;

			// Content results are optional, and an absent or null array leaves the list empty.
			// Within each entry all six string fields are required, so one missing field fails the
			// whole conversion.
			if (!json.isNull($context.getString($wikiListKey)))
			{
				JSONArray $arr = json.getJSONArray($context.getString($wikiListKey));

				$resultList2 = new ArrayList<ContentTranslationResult>($arr.length());
				for (int i = 0; i < $arr.length(); i++)
				{
					JSONObject objJSON = $arr.getJSONObject(i);

					String $wikiTitle = objJSON.getString($context.getString(R.string.wikiTitleKey));
					String $wikiSummary = objJSON.getString($context.getString(R.string.wikiSummaryKey));
					String $wikiUrl = objJSON.getString($context.getString(R.string.wikiUrlKey));
					String $wikiLanguage = objJSON.getString($context.getString(R.string.wikiLanguageKey));
					String $wikiExtra = objJSON.getString($context.getString(R.string.wikiExtraKey));
					String $wikiType = objJSON.getString($context.getString(R.string.wikiTypeKey));

					List<String> $wikiItemsList = new ArrayList<String>();

					int $wikiItemsKey= R.string.wikiItemsKey;
					// Items are optional; an absent or null array leaves the entry with an empty
					// item list.
					if (!objJSON.isNull($context.getString($wikiItemsKey)))
					{
						JSONArray $ItemsList = objJSON.getJSONArray(($context.getString($wikiItemsKey)));

						for (int j = 0; j < $ItemsList.length(); j++)
						{
							$wikiItemsList.add($ItemsList.getString(j));
						}
					}

					// Each content result also carries the search query.
					$resultList2.add(new ContentTranslationResult($wikiTitle, $query, $wikiSummary, $wikiUrl, $wikiLanguage, $wikiExtra, $wikiType, $wikiItemsList));
				}
			}

			if ($resultList2 == null)
			{
				$resultList2 = new ArrayList<ContentTranslationResult>(0);
			}

			boolean shouldUseMachineTranslate = false;
			MachineTranslation machineTranslateObject = null;
			
			// The flag is read with getString, which also turns a JSON boolean true into "true";
			// any other value leaves machine translation off.
			if (json.getString($context.getString(R.string.machineTranslateFlagKey)).equals("true"))
			{
				shouldUseMachineTranslate = true;
				// The machine translation is parsed with Gson from the value's string form only
				// when the flag is on; otherwise it stays null.
				if (!json.isNull($context.getString(R.string.machineTranslateKey)))
				{
					machineTranslateObject = new com.google.gson.Gson().fromJson(
							json.getString($context.getString(R.string.machineTranslateKey)),
							MachineTranslation.class);
				}
			}

			// Word lists inside the related blocks are appended to the main word list before the
			// constructor runs, so they also get the main translation direction.
			if (!json.isNull($context.getString(R.string.relatedBlockKey)))
			{
				JSONArray relats = json.getJSONArray($context.getString(R.string.relatedBlockKey));
				for (int i = 0; i < relats.length(); i++)
				{
					JSONObject object = relats.getJSONObject(i);
					List<WordEntry> words = ParseWordList(object, $context, $context.getString(R.string.wordListKey));
					$wordsList.addAll(words);
				}
			}

			RelatedPhrases $relatedPhrases = new RelatedPhrases();
			// Related phrases use a literal key and plain string items.
			$relatedPhrases.RelatedPharses = ConvertJSONStringArrayToArrayListString(json, TranslationResult.SERVICE_URL_TAG_RELATED_PHARSES);


			// The second-direction name comes from a string resource, not from the JSON.
			jsonResults = new TranslationResult($resultType, $status, $suggestList, $suggestListL2, $query, $reviseList,  $reviseListL2,
					$correctionList,$correctionListL2, $translationType, $context.getString(R.string.translationDirectionL2Name),
					$wordsList, $wordsList_Translation, $resultList2,shouldUseMachineTranslate,machineTranslateObject, $relatedPhrases);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG,"Error parsing data. input json="+"<InputStart>" + $json + "<InputEnd>. Error='" + e.toString() + "'");
		}

		return jsonResults;
	}

	/**
	 * Reads an array of plain strings under key. An absent or null value gives an empty list,
	 * never null; a value that is not an array throws JSONException to the caller.
	 */
	private static List<String> ConvertJSONStringArrayToArrayListString(
			JSONObject $result,String key) throws JSONException 
			{
		List<String> $userList = null;
		if (!$result.isNull(key))
		{
			JSONArray $arr = $result.getJSONArray(key);

			$userList = new ArrayList<String>($arr.length());
			for (int i = 0; i < $arr.length(); i++)
			{
				$userList.add($arr.getString(i));
			}
		}
		if ($userList == null)
			$userList = new ArrayList<String>(0);
		return $userList;
	}

	/**
	 * Reads an array of objects under key and keeps each object's itemKey value, skipping objects
	 * without it; for example, with itemKey k, [{k:"a"},{}] gives ["a"]. An absent or null key
	 * gives an empty list.
	 */
	private static List<String> ConvertJSONStringArrayToArrayListString(
			JSONObject $result,String key, String itemKey) throws JSONException 
			{
		List<String> $userList = null;
		if (!$result.isNull(key))
		{
			JSONArray $arr = $result.getJSONArray(key);

			$userList = new ArrayList<String>($arr.length());
			for (int i = 0; i < $arr.length(); i++)
			{
				JSONObject jsonObject = $arr.getJSONObject(i);

				if(jsonObject.has(itemKey))
				{
					$userList.add(jsonObject.getString(itemKey));
				}
			}
		}
		if ($userList == null)
			$userList = new ArrayList<String>(0);
		return $userList;
	}
	
	/**
	 * Builds WordEntry objects from the array under key. Word text, word type, both image keys and
	 * the fields of every example are required. The first failure is reported to analytics and
	 * logged, and the entries parsed before it are returned. Never returns null: no array, or a
	 * failure before the first entry, gives an empty list.
	 */
	private static List<WordEntry> ParseWordList(JSONObject json, Context $context,String key)
	{
		List<WordEntry> $wordsList = null;
		try
		{

			if (!json.isNull(key))
			{
				JSONArray words = json.getJSONArray(key);

				$wordsList = new ArrayList<WordEntry>(words.length());

				for (int i = 0; i < words.length(); i++)
				{
					JSONObject $word = words.getJSONObject(i);

					String $wordText = $word.getString($context.getString(R.string.wordKey));

					// Two meaning groups are read for each word under separate key sets, and each
					// becomes an empty list when its key is absent.
					List<List<Meaning>> $meaningsList= ConvertJSONLanguageMeaningsArrayToArrayListLanguageMeaningsObject(
							$word, $context.getString(R.string.meaningsKey), $context.getString(R.string.meaningsTranslationKey), $context.getString(R.string.meaningsSoundKey));

					List<List<Meaning>> $meanings2List= ConvertJSONLanguageMeaningsArrayToArrayListLanguageMeaningsObject(
							$word, $context.getString(R.string.meanings2Key), $context.getString(R.string.meanings2TranslationKey), $context.getString(R.string.meanings2SoundKey));


					String $wordType = $word.getString($context.getString(R.string.wordTypeKey));

					List<Example> $examples = null;
					int $examplesKey = R.string.examplesKey;
					// Examples are optional and become an empty list when absent or null.
					if (!$word.isNull($context.getString($examplesKey)))
					{
						JSONArray $examplesArray = $word.getJSONArray($context.getString($examplesKey));

						$examples = new ArrayList<Example>($examplesArray.length());

						for (int j = 0; j < $examplesArray.length(); j++)
						{
							JSONObject $example = $examplesArray.getJSONObject(j);
							String $exampleText = $example.getString($context.getString(R.string.exampleTextKey));
							String $exampleTranslationText = $example.getString($context.getString(R.string.exampleTranslationKey));
							String $exampleSource = $example.getString($context.getString(R.string.exampleSourceKey));

							$examples.add(new Example($exampleText, $exampleTranslationText,$exampleSource));
						}
					}
					if ($examples == null)
						$examples = new ArrayList<Example>(0); 
					List<String> relatedPhrases = ConvertJSONStringArrayToArrayListString($word, $context.getString(R.string.relatedPhrasesKey));

					List<String> $synonymsList = ConvertJSONStringArrayToArrayListString($word, TranslationResult.SERVICE_URL_TAG_SYNONYMLIST);
					
					String $imgUrl = $word.getString(WOTD_IMAGE_URL);
					String $imgTooltip = $word.getString(WOTD_IMAGE_CAPTION);

					String UsageNote = Utilities.getAdditionalContent($word, $word, "UsageNotes");

					// Synonym blocks and synonym links come back null, not empty, when they are
					// absent or empty.
					List<SynonymsBlock> expensionBlocks = SynonymsBlock.getSynonymsExpensionBlocks ($word);
					

					WordEntry item =new WordEntry($wordText, $meaningsList, $meanings2List, $wordType, $examples, 
							relatedPhrases, $synonymsList,$imgUrl, $imgTooltip, UsageNote, expensionBlocks, getSynonymsLinks($word));
					$wordsList.add(item);
				}
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e);
			Log.e(LOG_TAG,"[ParseWordList]Failed parsgin wordlist");
		}

		if ($wordsList == null)
			$wordsList = new ArrayList<WordEntry>(0);
		return $wordsList;
	}

	/**
	 * Returns the Entry string of each object under SynonymsLinks, or null when the key is
	 * missing, null or an empty array; an object without Entry throws.
	 */
	private static List<String> getSynonymsLinks(JSONObject $word) throws JSONException
	{
		if(!$word.has("SynonymsLinks") || $word.isNull("SynonymsLinks"))
			return null;

		JSONArray $links = $word.getJSONArray("SynonymsLinks");
		if($links.length() == 0)
			return null;

		List<String> $linksList = new ArrayList<String>($links.length());
		for(int i=0; i<$links.length(); i++)
		{
			JSONObject $sl = $links.getJSONObject(i);
			$linksList.add($sl.getString("Entry"));
		}

		return $linksList;
	}

	/**
	 * Reads an array of arrays of meaning objects into one list per inner array, keeping order. An
	 * object is kept only when it has both the translation key and the sound key. Its display text
	 * comes from the translation key and its translation from the literal Translation key, which
	 * must then exist. For example, [[{t,s,Translation},{t}]] gives one inner list with one
	 * Meaning. An exception is logged and whatever was built so far is returned, which is null
	 * when the meanings value is not an array.
	 */
	private static List<List<Meaning>> ConvertJSONLanguageMeaningsArrayToArrayListLanguageMeaningsObject(
		JSONObject $result,	final String meaningsKey, final String meaningsTranslationKey, final String meaningsSoundKey)
	{
		List<List<Meaning>> $meaningsList = null;

		try
		{
			if (!$result.isNull(meaningsKey))
			{
				JSONArray meanings = $result.getJSONArray(meaningsKey);

				$meaningsList = new ArrayList<List<Meaning>>(meanings.length());

				for (int i = 0; i < meanings.length(); i++)
				{
					JSONArray myArr=meanings.getJSONArray(i);

					List<Meaning> meaningList=new ArrayList<Meaning>();

					for (int j=0; j<myArr.length(); j++)
					{
						JSONObject jsonObject=myArr.getJSONObject(j);

						if(jsonObject.has(meaningsTranslationKey)&&jsonObject.has(meaningsSoundKey))
						{
							String text = jsonObject.getString(meaningsTranslationKey);
							String sound = jsonObject.getString(meaningsSoundKey);
							String translation = jsonObject.getString("Translation");

							Meaning $meaning=new Meaning(text, sound, translation);
							meaningList.add($meaning);
						}
					}

					$meaningsList.add(meaningList);
				}
			}

			if ($meaningsList == null)
				$meaningsList = new ArrayList<List<Meaning>>(0);

		}
		catch (Exception e)
		{
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(),e);
			Log.e(LOG_TAG,"Error on ConvertJSONLanguageMeaningsArrayToArrayListLanguageMeaningsObject. Exception='" + e.toString() + "'");
		}

		return $meaningsList;

	}

	/**
	 * Wraps a non-empty list with its header and language code. An empty list gives null, and a
	 * null list throws.
	 */
	private SuggestionList createSuggestionList(
		List<String> list, String languageCode, String header)
	{
		if (list.size() > 0)
		{
			return new SuggestionList(list, languageCode, header);
		}

		return null;
	}

	public SuggestionList getReviseListL2() {
		return reviseListL2;
	}

	public SuggestionList getAlternateListL2() {
		return alternateListL2;
	}

	public SuggestionList getCorrectionList() {
		return correctionList;
	}

	public SuggestionList getCorrectionListL2() {
		return correctionListL2;
	}

	/**
	 * Results from the parser always hold a value here, so unboxing it is fine for them.
	 */
	public Boolean shouldUseMachineTranslate()
	{
		return shouldUseMachineTranslate;
	}

	public MachineTranslation getMachineTranslateObject()
	{
		return machineTranslateObject;
	}

	/**
	 * One synonym group: a summary text and its list of synonyms.
	 */
	public static class SynonymsBlock
	{
		public String mSynonymsSummary;
		public List<String> mSynonymsContent;

		/**
		 * SynSummary is required; a missing or null SynContent gives an empty list.
		 */
		SynonymsBlock(JSONObject $block) throws JSONException
		{
			mSynonymsSummary = $block.getString("SynSummary");
			mSynonymsContent = ConvertJSONStringArrayToArrayListString($block, "SynContent");
		}

		/**
		 * Returns the parsed blocks in order, or null when SynonymsBlocks is missing, null or
		 * empty.
		 */
		public static List<SynonymsBlock> getSynonymsExpensionBlocks(JSONObject $word) throws JSONException
		{
			if(!$word.has("SynonymsBlocks") || $word.isNull("SynonymsBlocks"))
				return null;

			JSONArray $blocks = $word.getJSONArray("SynonymsBlocks");
			if($blocks.length() == 0)
				return null;

			List<SynonymsBlock> $blocksList = new ArrayList<SynonymsBlock>($blocks.length());
			for(int i=0; i<$blocks.length(); i++)
			{
				JSONObject $block = $blocks.getJSONObject(i);
				$blocksList.add(new SynonymsBlock($block));
			}

			return $blocksList;
		}
	}

	/**
	 * Flattens every inner meaning list of every main word entry into one new list, keeping order.
	 * Second-direction words are not included, and the list is empty when there are no words.
	 */
	public List<Meaning> getReverseTranslationList()
	{
		List<Meaning> reversList = new ArrayList<Meaning>();
		List<WordEntry> wordEntries = getWords();
		for (WordEntry wordEntry : wordEntries)
		{
			List<List<Meaning>> targetLangList = wordEntry.getOutputLanguageMeanings();
			for (List list : targetLangList)
			{
				reversList.addAll(list);
			}
		}

		return reversList;
	}
}
