package modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Custom implementation of a thread that monitors the output of processes.
 * Uses an InputStream which should be given by a running process.
 */
public class ProcessWatcher extends Thread {

  private InputStream in;
  private String output;
  
  /**
   * Simple constructor. Requires and InputStream from a process.
   * @param input
   */
  ProcessWatcher(InputStream input) {
    output = "";
    in = input;
  }
  
  
  /**
   * Runs the thread. Reads input from the given InputStream line by line
   * and stores it as one string.
   */
  public void run() {
    try (InputStreamReader inStreamReader = new InputStreamReader(in);
         BufferedReader inReader = new BufferedReader(inStreamReader);) {
      String line = null;
      while ( (line = inReader.readLine()) != null) {
        // Lines are joined without separators, so "a\nb" yields "ab".
        output += line;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns the output read from the given InputStream so far.
   * @return
   */
  public String getOutput() {
    return output;
  }
}
