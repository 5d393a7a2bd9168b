/*
 * Holds one loaded strip image, its item index, size and canvas position.
 */
import java.awt.Image;

final class Slide {
  int index = 0;
  Image image = null;  
  int width = -1;
  int height = -1;
  int x = 0;
  int y = 0;
}
