/*
 * Names MIDI event kinds by code. fromCode scans the constants and returns Unhandled for any code
 * without a match, such as 9 or -1.
 */
package app.engine;

/**
 * Enum for the different types of Midi events.
 */
public enum MidiMessageType {
	NoteOff(0, 3),
	NoteOn(1, 3),
	KeyPressure(2, 3),
	ControlChange(3, 3),
	ProrgamChange(4, 2),
	ChannelPressure(5, 2),
	PitchBend(6, 3),
	SystemMessage(7, 0),
	Unhandled(0xFF, 0);

	public int code;

	MidiMessageType(int code, int length) {
		this.code = code;
	}

	public static MidiMessageType fromCode(int code) {
		for (MidiMessageType type : MidiMessageType.values()) {
			if (type.code == code) {
				return type;
			}
		}
		return Unhandled;
	}
}
