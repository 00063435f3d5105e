/*
 * Holds the outcome of one compile call: a flag that starts true and is cleared only when the
 * output is skipped as up to date, plus the messages to log, kept in the order they were added.
 */
package com.daldator.jcms.lessCompiler;

import java.util.ArrayList;
import java.util.List;

public class LessCompilerResult {

  private List<LoggingMessage> msgList = new ArrayList<>();
  private boolean isCompiled = true;
  
  public LessCompilerResult() {}

  public boolean isCompiled() {
    return isCompiled;
  }
  
  public void setCompiled(boolean compiled) {
    this.isCompiled = compiled;
  }
  
  public List<LoggingMessage> getMsgList() {
    return msgList;
  }

  public void setMsgList(List<LoggingMessage> msgList) {
    this.msgList = msgList;
  }
  
  public void addMsg(LoggingMessage msg) {
    this.msgList.add(msg);
  }
  
}
