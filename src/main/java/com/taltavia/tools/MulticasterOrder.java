/*
 * Uses the same subscriber tree, but receive calls the second branch before the first, so with
 * add(list, newcomer) the newest subscriber is called first. Before each branch, it asks the
 * PublisherOrder whether delivery may go on. A subscriber that calls clear() on it stops the rest
 * of that publication.
 */
package com.taltavia.tools;

public class MulticasterOrder extends Multicaster
{
	private PublisherOrder publisher;
	protected MulticasterOrder(Subscriber first, Subscriber second,PublisherOrder intComp)
	{
		super(first,second);
		publisher=intComp;
		// first and second are non-null here, because add returns early when either one is null.
		Syslog.dbg(5,"hashcode(a) = "+first.hashCode()+" hashcode(b) = "+second.hashCode());
	}
	public static Subscriber add(Subscriber first, Subscriber second,PublisherOrder internalComp)
	{
		Syslog.dbg(5,"MulticasterOrder.add:: hashcode(a) = "+(first == null ? "null" : String.valueOf(first.hashCode()))+
			" hashcode(b) = "+(second == null ? "null" : String.valueOf(second.hashCode())));
		return first == null ? second :
					 second == null ? first :
					 new MulticasterOrder(first, second,internalComp);
	}
	public static Subscriber remove(Subscriber list, Subscriber remove_me)
	{
		if (list == remove_me || list == null)
				return null;
		// Only MulticasterOrder nodes are searched; any other Subscriber is kept as it is unless
		// it is the one being removed.
		if (list instanceof MulticasterOrder)
				return ((MulticasterOrder)list).remove(remove_me);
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
						add(newFirst, newSecond,publisher);
	}
	public void receive(Object publication)
	{
		Syslog.dbg(5,"name of a is "+first.getClass().getName()+" name of b is "+second.getClass().getName());
		if (publisher.continued())
		{
			Syslog.dbg(5,"hashcode(b) = "+second.hashCode()+" called");
			second.receive(publication);
		}
		if (publisher.continued())
		{
			Syslog.dbg(5,"hashcode(a) = "+first.hashCode()+" called");
			first.receive(publication);
		}
	}
}
