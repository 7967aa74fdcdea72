/*
 * Holds related phrase strings in one public list field.
 */
package app.model;

import java.util.List;

public class RelatedPhrases 
{
	public List<String> 	RelatedPharses;	
}
