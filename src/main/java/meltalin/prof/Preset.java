/*
 * Holds a rotation and pressure pair. The int constructor keeps only the low 16 bits, so 70000
 * becomes 4464.
 */
package meltalin.prof;

public class Preset {
	
	 public short rotation;
	 public short pressure;
	 
	 public Preset(short rot, short pres) {
		 this.rotation = rot;
		 this.pressure = pres;
	 }
	 
	 public Preset(int rot, int pres) {
		 this.rotation = (short)(0xFFFF&rot);
		 this.pressure = (short)(0xFFFF&pres);
	 }
}
