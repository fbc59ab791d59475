// ...............................A COW'S STATE; THE RULES ARE MilkGame's...........................
public final class Cow {

	boolean present;
	boolean hasMachine;
	boolean dead;
	byte weight;
	byte food;
	byte blink;
	byte symbolTimer;
	byte iconTimer;
	byte bob;
	byte machineOn;
	byte machineFrame;
	byte machineTicks;
	byte hungerTicks;
	byte justMilked;
	byte digestTicks;
	byte digestSteps;
	byte chewPhase;

	/**
	 * only these four fields are set here; dead and every byte counter start at false and 0, as
	 * Java sets them
	 */
	Cow (boolean present, boolean hasMachine, byte weight, byte food) {
		this.present = present;
		this.hasMachine = hasMachine;
		this.weight = weight;
		this.food = food;
	}
}
