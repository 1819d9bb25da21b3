/*
 * Shows modal Swing dialogs with no parent window: two OK/Cancelar confirmations, one with a
 * question icon and one with a warning icon, and a plain information message.
 */
package UI;

import javax.swing.JOptionPane;

public class Util {
    public static boolean ConfirmQuestionDialog(String question, String title) {

        Object[] options = {"OK", "Cancelar"};
        int n = JOptionPane.showOptionDialog(null, question, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // showOptionDialog returns the chosen button's index, so 0 (YES_OPTION) means OK; Cancelar
        // gives 1 and closing gives -1, both false.
        return n == JOptionPane.YES_OPTION;
    }       
    public static boolean ConfirmWarningDialog(String question, String title) { 
      
   Object[] options = {"OK", "Cancelar"};
   int n = JOptionPane.showOptionDialog(null, question, title,
    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
   return (n == JOptionPane.YES_OPTION);
   }     
    
    public static void showMessageDialog(String message , String title){      
      JOptionPane.showMessageDialog(null,message,title, JOptionPane.INFORMATION_MESSAGE);
    }
}
