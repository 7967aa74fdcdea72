/*
 * Holds one machine translation; a null translation text or brand is stored as an empty string,
 * while the server name may stay null.
 */
package app.model;

public class MachineTranslation
{
	public String TranslateServerName;
	public String Translate;
	public String ServerBrand;

	public MachineTranslation(String $translateServerName, String $translate, String $serverBrand)
	{
		TranslateServerName = $translateServerName;
		Translate = $translate != null ? $translate : "";
		ServerBrand = $serverBrand != null ? $serverBrand : "";
	}


}
