/*
 * Holds one meaning of a word: the text to display, a sound URL and an optional translation.
 */
package app.model;

public class Meaning 
{
	String soundURL;
	private String displayText;
	private String Translation;
	
	public Meaning(String $displayText, String $soundURL, String $translation) 
	{
		setDisplayText($displayText);
		soundURL = $soundURL;
		setTranslation($translation);
	}
	
	public String getDisplayText() {
		return displayText;
	}
	
	public String getSoundURL() {
		return soundURL;
	}

	public String getTranslation() {
		return Translation;
	}

	/**
	 * True only when the translation is non-null and non-empty; for example "" gives false.
	 */
	public boolean hasTrasnlation()
	{
		return (Translation != null && Translation.length() > 0);
	}
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public void setTranslation(String Translation) {
		this.Translation = Translation;
	}
}
