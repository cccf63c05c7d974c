/*
 * Publishes each object on a new thread through a MulticasterOrder tree, and lets subscribers cut
 * delivery short.
 */
package com.taltavia.tools;

public class PublisherOrder
{
	/**
	 * This is static, so all publishers share it. A fresh thread starts with null here, so each
	 * publication begins with continued() true until a subscriber calls clear() on that thread.
	 */
	private static ThreadLocal _continue = new ThreadLocal();
	Subscriber subscription_list;
	Object toPublish;

	public boolean continued()
	{
		if(_continue.get()==null) return true;
		return false;
	}

	public void clear()
	{
		_continue.set(new Integer(0));
	}

	public void set()
	{
		_continue.get();
	}

	public synchronized void subscribe(Subscriber subscriber)
	{
		subscription_list = MulticasterOrder.add(subscription_list, subscriber,this);
		Syslog.dbg(10,"SUBSCR_LIST = "+(subscription_list == null ? "null" : String.valueOf(subscription_list.hashCode())));
	}

	public synchronized void cancel_subscription(Subscriber subscriber)
	{
		subscription_list = MulticasterOrder.remove(subscription_list, subscriber);
		Syslog.dbg(10,"after cancel_subscription: SUBSCR_LIST = "+(subscription_list == null ? "null" : String.valueOf(subscription_list.hashCode())));
	}

	public synchronized void publish(Object obj)
	{
		this.toPublish = obj;
		new Thread("PublisherOrder")
		{
			// Captured in the publishing thread under the lock, so a later publish cannot change
			// what this thread delivers.
			Object p = init();
			private Object init()
			{
				set();
				return PublisherOrder.this.toPublish;
			}
			public void run()
			{
				Subscriber list = PublisherOrder.this.subscription_list;
				if (list != null)
					synchronized (list)
					{
						list.receive(p);
					}
			}
		}.start();
	}
}
