/* native-lib: the audio engine */
