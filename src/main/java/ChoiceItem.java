/**
 * One OptionChoice entry: the label shown in the list and the int it maps to.
 */
public class ChoiceItem {
   public int value;
   public String label;
   // constructor
   public ChoiceItem (int i, String s) {
      value = i;
      label = s;
   }
   //end constructor
}
//end class
