/*
 * Runs one external command per execute call and reports its exit value, optional captured output
 * and whether it was killed for running too long. The ProcessBuilder fixed at construction starts
 * the process. Two StreamGobbler threads drain stdout and stderr, filling StringBuilders only when
 * captureOutput is on. Meanwhile a TimeoutTimerTask on the shared daemon Timer destroys the
 * process once the timeout passes. execute waits for exit, joins both gobblers, cancels the task
 * and builds a ProcessExecutionResult; failures are logged rather than thrown, and each run's log
 * lines are tagged through the log4j NDC. splitCommandLine turns a quoted command string into
 * arguments for the constructors.
 */
package com.daldator.jcms.tools;

import com.daldator.io.StreamGobbler;
import com.daldator.util.DateUtil;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class ProcessExecutor {

  private static final Logger logger = Logger.getLogger(ProcessExecutor.class);

  /**
   * One daemon Timer thread is shared by all instances, so pending timeout tasks never keep the
   * JVM from exiting.
   */
  private static final Timer timer = new Timer("ProcessExecutor-Timer", true);

  // for naming processes (for log purposes)
  private static final AtomicInteger executionCounter = new AtomicInteger();

  /** The default timeout for a process (10 minutes, in miliseconds) */
  public static final long DEFAULT_TIMEOUT = 10L * 60L * 1000L;

  final ProcessBuilder procBuilder;

  String name = "ProcessExecutor";

  /**
   * Takes the trace level at construction time; when false the gobblers get null builders and the
   * result's stdout and stderr are null.
   */
  boolean captureOutput = logger.isTraceEnabled();

  long timeout = 0L;

  /**
   * Set anew by each execute call and read after the try block to learn whether the timer fired.
   */
  TimeoutTimerTask interruptTask = null;

  //
  // Constructeurs
  //

  public ProcessExecutor(List<String> commands) {
    procBuilder = new ProcessBuilder(commands);
  }

  public ProcessExecutor(String... commands) {
    procBuilder = new ProcessBuilder(commands);
  }

  //
  // Getters-Setters
  //

  public void setCaptureOutput(boolean captureOutput) {
    this.captureOutput = captureOutput;
  }

  public boolean isCaptureOutput() {
    return captureOutput;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The timeout for the <code>execute</code> method, in miliseconds.
   * If timeout is 0, DEFAULT_TIMEOUT will be used; if timeout is negative,
   * the process is never stopped.
   * @param timeout timeout in ms
   */
  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public long getTimeout() {
    // Zero maps to DEFAULT_TIMEOUT, which is 600000 ms; negative values come back unchanged, and
    // execute only schedules a kill task when the value is above zero.
    return this.timeout == 0 ? DEFAULT_TIMEOUT : this.timeout;
  }

  //
  // Execution
  //

  public ProcessExecutionResult execute() {
    StringBuilder sbStdOut = null;
    StringBuilder sbStdErr = null;
    Process myProc = null;
    StreamGobbler stdOutDumper = null, stdErrDumper = null;
    // Stays -1 when starting or waiting on the process throws, which is how a failed launch shows
    // up in the result.
    int exitValue = -1;
    interruptTask = null;
    try {
      final int processExecIndex = executionCounter.getAndIncrement();
      //
      // (log the process with the log4j NDC - to ease debug for multiple concurrent process)
      NDC.push("[" + name + "-" + processExecIndex + "]");

      if (logger.isTraceEnabled()) {
        logger.trace("Running command (showing one argument per line, preceded with tabulation) : ");
        for (String arg : procBuilder.command()) {
          logger.trace("\t" + arg);
        }
      }

      // If this throws, for instance an IOException for a missing executable, no gobbler or timer
      // task is created and the catch block only logs.
      myProc = procBuilder.start();
      long start = System.currentTimeMillis();

      if (captureOutput) {
        sbStdOut = new StringBuilder();
        sbStdErr = new StringBuilder();
      }

      // dumpers (to avoid stopping the process when output fills the buffer)
      stdOutDumper = new StreamGobbler(name + "-" + processExecIndex + "-StdOutGobbler",
                                       new BufferedInputStream(myProc.getInputStream()),
                                       sbStdOut);
      stdErrDumper = new StreamGobbler(name + "-" + processExecIndex + "-StdErrGobbler",
                                       new BufferedInputStream(myProc.getErrorStream()),
                                       sbStdErr);
      stdOutDumper.start();
      stdErrDumper.start();

      //
      // killer task
      final long timeout = getTimeout();
      // If the delay passes before the process exits, the task destroys it, which makes waitFor
      // below return.
      if (timeout > 0) {
        interruptTask = new TimeoutTimerTask(myProc);
        timer.schedule(interruptTask, timeout);
      } else {
        interruptTask = null;
      }

      // Blocks the calling thread; an InterruptedException here or in the sleep is caught below
      // like any other failure.
      exitValue = myProc.waitFor();
      // waiting some time for correct byte reading (if fast wait)
      if (System.currentTimeMillis() - start < 500) {
        // This pause gives the gobblers a chance to copy the last bytes of a short run before
        // they are joined below.
        Thread.sleep(200);
      }
      // Joining before the result is built ensures the builders hold all output read from the
      // process.
      stdOutDumper.join();
      stdErrDumper.join();
    } catch (Exception e) {
      logger.warn("[" + name + "] Could not execute command (showing one argument per line, preceded with tabulation)", e);
      for (String arg : procBuilder.command()) {
        logger.warn("[" + name + "] \t" + arg);
      }
    } finally {
      if (interruptTask != null) {
        // Cancelling stops the task firing after a normal exit; it does not clear timedOut, so a
        // task that already ran still reports the timeout.
        interruptTask.cancel();
      }
      NDC.pop();
    }
    // timedOut is true only when a task was scheduled and its run method set the flag.
    final ProcessExecutionResult result = new ProcessExecutionResult(exitValue,
                                                                     sbStdOut != null ? sbStdOut.toString() : null,
                                                                     sbStdErr != null ? sbStdErr.toString() : null,
                                                                     interruptTask != null && interruptTask.timedOut);
    //
    // Logs if trace enabled
    if (logger.isTraceEnabled()) {
      if (result.hasTimedOut()) {
        logger.trace("Process timed out and was stopped (it could not be completed in the specified delay of " + DateUtil.formatDuration(getTimeout()) + ")");
      }
      if (result.getStdout() != null) {
        logger.trace("Process standard output : ");
        logger.trace(result.getStdout());
      }

      if (result.getStderr() != null) {
        logger.trace("Process standard error : ");
        logger.trace(result.getStderr());
      }
      logger.trace("Process exit value : " + result.getExitValue());
    }
    return result;
  }

  //
  // Classes internes
  //

  /**
   * A result for a process execution
   */
  public class ProcessExecutionResult {

    private int    exitValue = 0;
    private String stdout    = null;
    private String stderr    = null;
    private boolean timedOut = false;

    /**
     * Private, so only the enclosing class's execute method builds results.
     */
    private ProcessExecutionResult(int exitVal, String out, String err, boolean timedOut) {
      this.exitValue = exitVal;
      this.stdout = out;
      this.stderr = err;
      this.timedOut = timedOut;
    }

    public int getExitValue() {
      return exitValue;
    }

    public String getStdout() {
      return stdout;
    }

    public String getStderr() {
      return stderr;
    }

    public boolean hasTimedOut() {
      return timedOut;
    }

  }

  private class TimeoutTimerTask extends TimerTask {

    public boolean  timedOut = false;

    private Process processToInterrupt = null;

    public TimeoutTimerTask(Process p) {
      processToInterrupt = p;
    }

    @Override
    public void run() {
      logger.warn("Killing process !");
      // The flag is set before destroy, and destroy is what unblocks waitFor in execute.
      timedOut = true;
      processToInterrupt.destroy();
    }

  }

  //
  // Utilitaires
  //

  public static String[] splitCommandLine(String commandLine) {
    if (commandLine == null) {
      return null;
    }

    // Splits on whitespace runs followed by an even number of double quotes up to the end, i.e.
    // whitespace outside quotes: cmd "a b" c gives cmd, "a b", c. A leading space yields an empty
    // first token.
    final String[] tokens = commandLine.split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

    if (tokens != null) {
      // removing quotes
      for (int i = 0; i < tokens.length; i++) {
        String token = tokens[i];
        // Requiring length above 1 leaves a lone quote token unchanged; only quotes at both ends
        // are removed, so "a b" becomes a b while inner quotes stay.
        if (token != null && token.length() > 1 && token.startsWith("\"") && token.endsWith("\"")) {
          tokens[i] = token.substring(1, token.length() - 1);
        }
      }
    }

    return tokens;
  }

}
