/*
 * A less4j custom function that takes an escaped embedded script value written over several lines
 * and joins it into one string. canEvaluate accepts only a function named "~`" with exactly one
 * embedded-script parameter. evaluate then joins the lines with no separator, dropping one
 * trailing backslash from each line, and strips a single pair of enclosing single quotes. For
 * example, the two lines 'a\ and b' become 'ab' and then ab. The script node is changed in place
 * and returned.
 */
package com.daldator.jcms.lessCompiler;

import com.github.sommeri.less4j.LessFunction;
import com.github.sommeri.less4j.LessProblems;
import com.github.sommeri.less4j.core.ast.ASTCssNodeType;
import com.github.sommeri.less4j.core.ast.EmbeddedScript;
import com.github.sommeri.less4j.core.ast.Expression;
import com.github.sommeri.less4j.core.ast.FunctionExpression;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

/**
 * This class implementation avoid to cut the double quoted value into several
 * line in the case of Less variables value declared with escaped content. e.g.
 * {@code 
 * @mylib: ~`include("js/mylib.js")`;
 * }
 */
public class EscapedScript implements LessFunction {

  @Override
  public boolean canEvaluate(FunctionExpression functionExpression, List<Expression> parameters) {
    if (!functionExpression.getName().equals("~`")) {
      return false;
    }
    return parameters.size() == 1 && parameters.get(0).getType() == ASTCssNodeType.EMBEDDED_SCRIPT;
  }

  @Override
  public Expression evaluate(FunctionExpression functionExpression, List<Expression> parameters, Expression evaluatedParameter,
      LessProblems problems) {
    EmbeddedScript script = (EmbeddedScript) parameters.get(0);
    String escapedValue = script.getValue();
    StringBuilder b = new StringBuilder();
    new BufferedReader(new StringReader(escapedValue)).lines().forEach(s -> {
      if (s.endsWith("\\")) {
        b.append(s.substring(0, s.length() - 1));
      } else {
        b.append(s);
      }
    });
    // Only one pair of quotes is stripped, and only when both ends are quotes; a lone ' (length 1)
    // is kept.
    if (b.length() >= 2 && b.charAt(0) == '\'' && b.charAt(b.length() - 1) == '\'') {
      b.deleteCharAt(0);
      b.deleteCharAt(b.length() - 1);
    }
    script.setValue(b.toString());
    return script;
  }

}
