/*
 * Groups annotation operators on top of a source treatment and exposes their combined output
 * through a NullTreatment used as the final operator. When enabling changes, the final operator's
 * source is switched between the last annotation and the stack's own source, so disabling bypasses
 * every annotation without removing it. getFinalOperator creates that final operator lazily, and
 * setEnabled's direct path and flush use the field without creating it, so getFinalOperator must
 * run first. copySettings rebuilds each annotation by name through the treatment service rather
 * than reusing the other stack's operators.
 */
package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.image.treatments.NullTreatment;
import com.renreria.lisa.modules.image.treatments.TreatmentService;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class AnnotationStack extends OperatorStackBase implements Serializable
{
  public Treatment getSourceTreatment() {
    return (Treatment) super.getSourceOperator();
  }
  
  public void setSourceTreatment(Treatment treatment) throws ApplicationException {
    super.setSourceOperator(treatment);
  }

  /**
   * Gets the final operator in the operator stack.<br>
   * Annotation stack is represented by a nulltreatment operator.
   *
   */
  public Operator getFinalOperator() throws ApplicationException
  {
    // The NullTreatment starts out reading from the stack's source, not the last annotation;
    // setEnabled later rewires it.
    if (finalOperator == null)
    {
      finalOperator = new NullTreatment();
      finalOperator.setSourceOperator(sourceOperator);
    }
    return finalOperator;
  }

  /**
   * Annotation always has a NullTreatment as an operator. This method is shorthand
   * to cast that object as a Treatment.
   *
   */
  public Treatment getFinalTreatment()
  throws ApplicationException {
    return (Treatment) getFinalOperator();
  }

  public void setEnabled(boolean state, boolean undoable) throws ApplicationException
  {
    // Returning early when the state already matches means no undo command is queued for a change
    // that changes nothing.
    if (enabled == state) return;

    // On the undoable path this method does not change the field itself; that is left to the
    // EnableCommand run by the invoker.
    if (undoable)
    {
      //create the command for undo and redo
      myInvoker.invoke(new EnableCommand(state));
    }
    else
    {
      enabled = state;

      int size = operatorStack.size();
      // With three annotations and enabled set, the final operator reads from index 2, the top
      // annotation; with an empty stack or when disabled it reads straight from the stack source.
      if (enabled && size > 0)
      {
        finalOperator.setSourceOperator(
          operatorStack.get(size-1));
      }
      else
      {
        finalOperator.setSourceOperator(sourceOperator);
      }
      // Notifies that the final operator's data changed so downstream consumers pick up the new
      // source.
      operatorDataChanged(finalOperator,false);
    }
  }

  public void flush() throws ApplicationException
  {
    List ans = null;

    // Every operator in the stack is cast to Annotation, so a non-annotation operator here would
    // throw ClassCastException.
    for (Iterator it=operatorStack.iterator();it.hasNext();)
    {
      ((Annotation)it.next()).flush();
    }

    finalOperator.flush();
  }

  public boolean isFlushed() throws ApplicationException
  {
    for (Iterator it=operatorStack.iterator(); it.hasNext();)
    {
      // Stops at the first annotation that still holds data; an empty stack counts as flushed.
      if (!((Annotation)it.next()).isFlushed()) return false;
    }
    return true;
  }

  @Override
  public void copySettings(OperatorStack stack) throws ApplicationException
  {
     //call the super for copying the simple stuff
     super.copySettings(stack);
     
     //add the treatments to operator stack
     if (stack instanceof AnnotationStack) {
       DebuggerService bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
       AnnotationStack _stack = (AnnotationStack) stack;
       TreatmentService transService = (TreatmentService) Application.getUtilities().getModuleManager().getModule("treatment");
       // Each copy is a new annotation fetched by name, given the other annotation's settings,
       // then added, so both stacks never share operator instances.
       for (int i = 0; i < _stack.size(); i++) {
         Annotation ts = (Annotation) _stack.getOperator(i);
         bug.logMessage(this, "copySettings: generating " + ts.getName());
         System.out.println("AnnotationStack.CopySettings: generating " + ts.getName());
         Annotation annotation = transService.getAnnotation(ts.getName());
         bug.logMessage(this, "copySettings: copying " + ts.getName());
         System.out.println("AnnotationStack.CopySettings: copying " + ts.getName());
         annotation.copySettings(ts);
         bug.logMessage(this, "copySettings: adding " + annotation.getName());
         System.out.println("AnnotationStack.CopySettings: adding " + annotation.getName());
         addOperator(annotation);
       }//end for
     }//end if AnnotationStack
  }
}
