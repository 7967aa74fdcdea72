/*
 * Wraps a list of Meaning objects, keeping the given list reference.
 */
package app.model;

import java.util.List;

public class MeaningList {
	public List<Meaning> list;

	public MeaningList(List<Meaning> list)
	{
		this.list = list;
	}
}
