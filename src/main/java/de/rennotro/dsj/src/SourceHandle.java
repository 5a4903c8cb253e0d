/*
 * Reader thread stub whose setRate wakes a paused reader on resume.
 */
package de.rennotro.dsj.src;

class SourceHandle extends Thread{

	public void run(){}
	
	final synchronized void setRate(float rate){
		// Any nonzero rate resumes playback, while zero (pause) wakes nobody.
		if(rate != 0) notify();
	}
}
