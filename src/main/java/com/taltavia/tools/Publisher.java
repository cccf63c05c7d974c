/*
 * Delivers each published object to the subscribers on a new thread, through a Multicaster tree
 * held in a volatile field.
 */
package com.taltavia.tools;

public class Publisher
{
	volatile Subscriber subscription_list;
	Object toPublish;

	public synchronized void subscribe(Subscriber subscriber)
	{
		subscription_list = Multicaster.add(subscription_list, subscriber);
	}

	public synchronized void cancel_subscription(Subscriber subscriber)
	{
		subscription_list = Multicaster.remove(subscription_list, subscriber);
	}

	public synchronized void publish(Object obj)
	{
		toPublish = obj;
		new Thread()
		{
				// Field initialisers run in the publishing thread while publish holds the lock, so
				// p keeps this object even if another publish replaces toPublish first.
				Object p = init();
				private Object init()
				{
						return toPublish;
				}
				public void run()
				{
						Subscriber list = subscription_list;
						if (list != null)
								synchronized (list)
								{
										list.receive(p);
								}
				}
		}
		.start();
	}
}
