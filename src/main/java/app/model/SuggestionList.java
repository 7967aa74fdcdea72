/*
 * Holds suggestion strings, the header shown above them and the language code passed on as the one
 * to remove.
 */
package app.model;

import java.util.List;

public class SuggestionList {
	public List<String> suggestionObjects;
	public String header;
	public String languageToRemove;


	public SuggestionList(List<String> suggestionObject, String languageToRemove, String header)
	{
		super();
		this.suggestionObjects = suggestionObject;
		this.languageToRemove = languageToRemove;
		this.header = header;
	}

}
