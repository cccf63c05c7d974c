/*
 * Keeps subscribers as an immutable binary tree. add wraps two non-null subscribers in a new node,
 * and remove rebuilds only the changed path, returning the same node when nothing matched. receive
 * walks the tree depth-first, first branch before second, so with add(list, newcomer) older
 * subscribers are called first.
 */
package com.taltavia.tools;

public class Multicaster implements Subscriber
{
	protected final Subscriber first;
	protected final Subscriber second;

	protected Multicaster(Subscriber first, Subscriber second)
	{
		this.first = first;
		this.second = second;
	}

	public void receive(Object publication)
	{
		first.receive(publication);
		second.receive(publication);
	}

	public static Subscriber add(Subscriber first, Subscriber second)
	{
		return first == null ? second :
					 second == null ? first :
					 new Multicaster(first, second);
	}
	public static Subscriber remove(Subscriber list, Subscriber remove_me)
	{
		if (list == remove_me || list == null)
				return null;
		if (list instanceof Multicaster)
				return ((Multicaster)list).remove(remove_me);
		return list;
	}
	private Subscriber remove(Subscriber remove_me)
	{
		if (remove_me == first)
				return second;
		if (remove_me == second)
				return first;
		Subscriber newFirst=remove(first, remove_me);
		Subscriber newSecond=remove(second, remove_me);
		return newFirst == first && newSecond == second ? this :
					 add(newFirst, newSecond);
	}
}
