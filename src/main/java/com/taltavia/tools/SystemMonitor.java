/*
 * Reports JVM memory and thread state through Syslog.msg, once through the static dump or
 * repeatedly from a low-priority background thread that sleeps sleepTime ms between dumps. Both
 * constructors and setSleepTime go through startThread, which interrupts any running monitor
 * thread before starting a new one. Each dump climbs from the current thread group to the root and
 * lists the threads enumerated from the root group.
 */
package com.taltavia.tools;

import java.io.PrintStream;

/**
 * Класс отслеживания ресурсов ВМ.
 */
public class SystemMonitor implements Runnable{
  private int sleepTime = 0;
  private Thread thread = null;

  public SystemMonitor(PrintStream dumpStream,int sleepTime){
    this(sleepTime);
  }
  /**
   * @param sleepTime int время в ms
   */
  public SystemMonitor(int sleepTime){
    this.sleepTime = sleepTime;
    startThread();
  }
  private void startThread() {
    // An existing thread is interrupted, which ends the loop in run, and a new one is started;
    // a sleepTime of 0 or less starts no thread.
    if(thread!=null){
      thread.interrupt();
      thread = null;
    }
    if(sleepTime>0){
      thread = new Thread(this);
      thread.setName("SystemMonitor");
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }
  public void setSleepTime(int sleepTime) {
    this.sleepTime = sleepTime;
    startThread();
  }
  public static void dumpThreads(ThreadGroup g,String indent){
    // The 5 spare slots leave room for threads started between activeCount and enumerate, which
    // also descends into subgroups and returns how many slots it filled.
    Thread[] list = new Thread[g.activeCount()+5];
    int nthreads = g.enumerate(list);
    for(int i=0;i<nthreads;i++){
      Syslog.msg(indent+list[i]+list[i].hashCode());
    }
  }
  public static void showThreadGroup(ThreadGroup g,String indent){
    // Adds two spaces of indent for each parent level climbed; only the root group is dumped.
    if(g.getParent()!=null){
      showThreadGroup(g.getParent(),indent+"  ");
    }else{
      dumpThreads(g,indent+"    ");
    }
  }
  public void run() {
    while(true){
      dump("SystemMonitor::Periodic dump>");
      try {
        Thread.sleep(sleepTime);
      }
      catch (InterruptedException ex) {
        // An interrupt from startThread ends the loop; an interrupt that arrives during dump makes
        // the next sleep throw at once.
        Syslog.msg("SystemMonitor::run> interrupted!");
        break;
      }
    }
  }
  public static void dump(String indent){
    indent +="  ";
    Runtime r = Runtime.getRuntime();
    Syslog.msg(indent+" freeMemory="+r.freeMemory());
    Syslog.msg(indent+"totalMemory="+r.totalMemory());
    // With total 64000000 and free 16000000, this prints 48000000.
    Syslog.msg(indent+"inUseMemory="+(r.totalMemory()-r.freeMemory()));
    Syslog.msg(indent+"    threads="+Thread.activeCount());
    showThreadGroup(Thread.currentThread().getThreadGroup(),indent);
  }
}
