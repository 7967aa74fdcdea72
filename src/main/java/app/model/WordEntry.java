/*
 * Holds one dictionary entry: id, part of speech, meaning groups in the input and output
 * languages, inflections, sample sentences, synonyms, word-of-the-day image data, usage notes and
 * synonym expansions. The constructor flattens each meaning grouping into one comma-separated
 * display string, used as ready-made text. Inflections and sample sentences are copied into new
 * lists, while the other lists are kept by reference. The bitmap, translationDirection and the
 * synonym fields are public and can be set after construction.
 */
package app.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class WordEntry {

    private String id     = null;
    private List<Example> inflections = null;

    private String partOfSpeech = null;

    private List<List<Meaning>>        inputLanguageMeanings                   = null;
    private String                     inputLanguagtMeaningsString             = null;

    public WordEntry(String id,  List<List<Meaning>> inputLanguageMeanings, List<List<Meaning>>outputLanguageMeanings,
                     String partOfSpeech, List<Example> inflectionsListx,List<String> sampleSentencesList,
                     List<String> SynonymsList, String wotdImageURL,String wotdImageCaption, String usageNotes,
                     List<TranslationResult.SynonymsBlock> synonymsExpensionsBlocks,List<String> synonymsExpensionsLinks) {
        this.id 		        = id;
        this.partOfSpeech       = partOfSpeech;

        this.inputLanguageMeanings = inputLanguageMeanings;
        // Items within a group are joined with ", " but nothing is added between groups, so [[a,
        // b], [c]] gives "a, bc". Unlike the output loop below, an empty inner group is not
        // skipped, and get(size - 1) then throws.
        if(inputLanguageMeanings != null && inputLanguageMeanings.size() > 0 ) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < inputLanguageMeanings.size(); i++) {

                List<Meaning> innerList = inputLanguageMeanings.get(i);
                for (int h = 0; h < innerList.size() - 1; h++) {
                    stringBuilder.append( innerList.get(h).getDisplayText() + ", " );
                }

                stringBuilder.append(innerList.get(innerList.size() - 1 ).getDisplayText());
            }

            // This string stays null when the input meanings are null or empty, so callers that
            // trim it must expect null.
            inputLanguagtMeaningsString = stringBuilder.toString();
        }


        this.outputLanguageMeanings = outputLanguageMeanings;
        if(outputLanguageMeanings != null && outputLanguageMeanings.size() > 0 ) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < outputLanguageMeanings.size(); i++) {

                List<Meaning> innerList = outputLanguageMeanings.get(i);
                // Empty groups are skipped here and add nothing to the string.
                if(!innerList.isEmpty()) {
                    for (int h = 0; h < innerList.size() - 1; h++) {
                        stringBuilder.append(innerList.get(h).getDisplayText() + ", ");
                    }

                    stringBuilder.append(innerList.get(innerList.size() - 1).getDisplayText());
                }
            }
            this.outputLanguageMeaningsString = stringBuilder.toString();
        }

        // inflectionsListx and sampleSentencesList must be non-null. Their sizes presize the
        // copies.
        this.inflections = new ArrayList<Example>( inflectionsListx.size() );
        for (int index = 0; index < inflectionsListx.size(); index++) {
            this.inflections.add(inflectionsListx.get(index));
        }

        this.sampleSentences = new ArrayList<String>(sampleSentencesList.size());
        for (int index = 0; index < sampleSentencesList.size(); index++) {
            this.sampleSentences.add(sampleSentencesList.get(index));
        }

        // Kept by reference, as are the two synonym-expansion lists below, so later changes to the
        // caller's lists show through.
        this.SynonymsList = SynonymsList;

        this._WOTDimageURL = wotdImageURL;
        this._WOTDimageCaption = wotdImageCaption;
        this._UsageNotes = usageNotes;
        this._SynonmysExpensionsBlocks = synonymsExpensionsBlocks;
        this._SynonmysExpensionsLinks = synonymsExpensionsLinks;

    }

    public List<Example> getInflections() {
        return inflections;
    }

    public String getPartOfSpeech() {
        return partOfSpeech;
    }


    public String getInputLanguagtMeaningsString() {
        return inputLanguagtMeaningsString;
    }

    public List<List<Meaning>> getInputLanguageMeanings() {
        return inputLanguageMeanings;
    }



    public String getId() {
        return id;
    }


    private List<String> sampleSentences = null;

    public List<String> getSampleSentences() {
        return sampleSentences;
    }


    /**
     * Public and assigned only by the constructor here. It may be null if the caller passed null.
     */
    public List<String> SynonymsList = null;



    private List<List<Meaning>> outputLanguageMeanings = null;
    private String outputLanguageMeaningsString = null;

    public List<List<Meaning>> getOutputLanguageMeanings() {
        return outputLanguageMeanings;
    }


    public String getOutputLanguageMeaningsString() {
        return outputLanguageMeaningsString;
    }


    /**
     * Not set by the constructor; it stays null until assigned from outside.
     */
    public Bitmap _Bitmap = null;
    private String _WOTDimageURL;
    private String _WOTDimageCaption;
    private String _UsageNotes;

    public String translationDirection;

    public List<TranslationResult.SynonymsBlock> _SynonmysExpensionsBlocks;
    public List<String> _SynonmysExpensionsLinks;


    public String getWOTDimageURL() {
        return _WOTDimageURL;
    }

    public String getWOTDimageCaption() {
        return _WOTDimageCaption;
    }

    public String getUsageNotes() {
        return _UsageNotes;
    }
}
