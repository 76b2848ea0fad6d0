/*
 * Mutable holder for two strings, reachable through public fields or through getters and setters.
 */
package gr.quaribex.app.utaxi;

public class TextPair {
    public String first;
    public String second;
    public void setFirst(String f) {first = f;}
    public String getFirst() {return first;}
    public String getSecond() {return second;}
    public void setSecond(String s) {second = s;}
}
