public class ChoiceItem {
   public int index;
   public String label;
   // constructor
   public ChoiceItem (int i, String s) {
      index = i;
      label = s;
   }
   //end constructor
}
//end class
