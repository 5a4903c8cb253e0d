/*
 * Collects (x, y) or (x, y, z) samples in insertion order and notifies registered ChangeListeners
 * after every add, clear or threshold change. An added sample equal to a stored entry raises that
 * entry's occurrence count instead of being stored again. A y threshold, set directly or as a
 * fraction of the data's y range, drives getValuesAboveThreshold, which reports the x values of
 * samples above it. The panel from createPanel draws the entries and the threshold. That panel
 * reads entries through getEntryCount and getEntry and listens for changes.
 */
package com.t4l.math;

import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScatterPlot {
	/**
	 * Created lazily by the first addChangeListener, so removing and firing do nothing until then.
	 */
	Vector changeListeners; 
	
	public void removeChangeListener(ChangeListener l) {
		if (changeListeners == null){
			return;
		}
		changeListeners.remove(l); 
	}

	public void addChangeListener(ChangeListener l) {
		if (changeListeners == null){
			changeListeners = new Vector(); 
		}
		changeListeners.add(l); 
	}
	
	protected void fireChangeListeners(){
		if (changeListeners==null){
			return; 
		}
		// A fresh ChangeEvent with this plot as its source is built for each listener.
		for (int i=0; i < changeListeners.size(); i++){
			((ChangeListener )changeListeners.get(i))
				.stateChanged(new ChangeEvent(this)); 
		}
	}

	/**
	 * NaN means no threshold: every y > NaN comparison is false, so getValuesAboveThreshold
	 * returns an empty array until a threshold is set.
	 */
	double threshold = Double.NaN; 

	public double getThreshold(){
		return threshold; 
	}
	
	/**
	 * With isolatePoints false this returns the x of every entry above the threshold. With true,
	 * each consecutive run of entries above it gives only the x of its highest entry; e.g. ys 1,
	 * 5, 7, 2, 6 with threshold 4 give the x of the 7 and the x of the 6.
	 */
	public double[] getValuesAboveThreshold(boolean isolatePoints){
		Vector list = new Vector(); 
		boolean run = false; 
		double max = 0; 
		ScatterEntry maxEntry = null; 
		for (int i =0; i < data.size(); i++){
			ScatterEntry e = (ScatterEntry )data.get(i); 
			if (e.y > threshold){
				if (!isolatePoints)
					list.add(e); 
				else{ 
					if (!run){
						run = true; 
						max = e.y; 
						maxEntry = e; 
					} else if (e.y > max){
						max = e.y; 
						maxEntry = e; 
					}
				}
			}else if (run){
				// A run ends at the first entry at or below the threshold, and its peak is
				// recorded at that point.
				run = false; 
				list.add(maxEntry); 
				maxEntry = null; 
			}
		}
		// A run still open at the end of the data is flushed here.
		if (maxEntry!=null){
			list.add(maxEntry); 
		}
		double[] array = new double[list.size()]; 
		for (int i=0; i < array.length; i++){
			ScatterEntry e = (ScatterEntry )list.get(i); 
			array[i] = e.x; 
		}
		return array; 
	}	
	
	public static String toString(double[] array){
		if (array.length==0)
			return "[ empty array ]"; 
		StringBuffer sb = new StringBuffer(); 
		sb.append("["); 
		for (int i=0; i< array.length-1; i++){
			sb.append(" " + array[i] + ","); 
		}
		sb.append(" " + array[array.length-1] + " "); 
		sb.append("]"); 
		return sb.toString(); 
	}
	
	/**
	 * Example: ys spanning 2..12 with fraction 0.25 give a threshold of 2 + 10 * 0.25 = 4.5. Empty
	 * data leaves the threshold and listeners untouched.
	 */
	public void setThresholdPercentage(double fraction){
		if (data.size()==0)
			return; 
		ScatterEntry e = (ScatterEntry )data.get(0); 
		double minY = e.y; 
		double maxY = e.y; 
		for (int i =1; i < data.size(); i++){
			e = (ScatterEntry )data.get(i); 
			minY = Math.min(minY, e.y); 
			maxY = Math.max(maxY, e.y); 
		}
		setThreshold(minY + (maxY-minY)*fraction); 
	}
	
	public void setThreshold(double y){
		threshold = y; 
		fireChangeListeners(); 
	}

	
	public void add(double x, double y, double z){
		ScatterEntry s = new ScatterEntry(x, y, z); 
		
		// Linear search through the data. On a match the stored entry's count is raised, s is
		// dropped and the loop is ended by pushing i to the size. Listeners fire in both cases.
		for (int i =0; i < data.size(); i++){
			if (data.get(i).equals(s)){
				((ScatterEntry )data.get(i)).incrementOccurance(); 
				s = null; 
				i = data.size(); 
			}
		}
		if (s != null)
			data.add(s); 
		fireChangeListeners(); 
	}
	
	Vector data = new Vector(); 
	
	public void add(double x, double y){
		ScatterEntry s = new ScatterEntry(x, y); 
		
		for (int i =0; i < data.size(); i++){
			if (data.get(i).equals(s)){
				((ScatterEntry )data.get(i)).incrementOccurance(); 
				s = null; 
				i = data.size(); 
			}
		}
		if (s != null)
			data.add(s); 
		fireChangeListeners(); 
	}
	
	
	public void clear(){
		data.clear(); 
		fireChangeListeners(); 
	}
	
	public JPanel createPanel(boolean connectPoints){
		return new ScatterPlotPanel(this, connectPoints); 
	}
	
	public int getEntryCount(){
		return data.size(); 
	}
	
	public ScatterEntry getEntry(int i){
		return (ScatterEntry )data.get(i); 
	}
}
