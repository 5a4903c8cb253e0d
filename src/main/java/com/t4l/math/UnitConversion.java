/*
 * Parses and names length units in a locale's wording, and converts values between units through a
 * dots-per-inch factor. Each instance holds a Strings table, loaded for one locale or the default
 * table when the locale is null. It looks up singular, plural and abbreviated names by the key
 * constants. Parsing falls back to the shared english, english_uk and spanish instances when its
 * own table has no match, and naming falls back to english when a name is empty. convert is static
 * and needs no table: it scales the value up to pixels at the given dpi, then down to the target
 * unit.
 */
package com.t4l.math;

import com.t4l.util.Strings;

import java.io.Serializable;
import java.util.Locale;

public class UnitConversion implements Serializable {

	private static final double INCHES_PER_CENTIMETER = 0.393700777778;

	/**
	 * Shared fallback instances for parsing and naming; english never delegates further, and it
	 * throws when it finds nothing.
	 */
	public static final UnitConversion english = new UnitConversion(new Locale("", "", "")); 
	public static final UnitConversion english_uk = new UnitConversion(Locale.UK); 
	public static final UnitConversion spanish = new UnitConversion(new Locale("es")); 
	/**
	 * Built through the private constructor with a null locale, so it uses
	 * Strings.getDefaultStrings().
	 */
	public static UnitConversion global = new UnitConversion(); 
	public static final String UNITS_KEY = "units"; 
	
	private Strings strings; 

	public enum Unit {PIXELS, INCHES, CENTIMETERS, POINTS, MILLIMETERS, PICAS, PERCENTAGE };

	private UnitConversion() {
		this(null); 
	}
	
	/**
	 * A non-null locale loads the UnitConversions table for that locale; null selects the default
	 * table.
	 */
	public UnitConversion(Locale locale){
		if (locale !=null)
			strings = Strings.loadStrings("com/t4l/math/UnitConversions", 
				locale, false); 
		else 
			strings = Strings.getDefaultStrings(); 
	}
	
	/**
	 * Tries this locale first and then the shared fallbacks, and throws IllegalArgumentException
	 * when none of them recognises the text.
	 */
	public Unit parseUnits(String units) 
		throws IllegalArgumentException {
		return _parseUnits(units, true); 
	}
	
	private static final String TEXT_PC_SINGULAR = "picasSingular";
	private static final String TEXT_PE_SINGULAR = "percentSingular";
	private static final String TEXT_IN_SINGULAR = "inchesSingular";
	private static final String TEXT_CM_SINGULAR = "centimetersSingular";
	private static final String TEXT_PX_SINGULAR = "pixelsSingular";
	private static final String TEXT_PT_SINGULAR = "pointsSingular";
	private static final String TEXT_MM_SINGULAR = "millimetersSingular";

	private static final String TEXT_PC_PLURAL = "picasPlural";
	private static final String TEXT_IN_PLURAL = "inchesPlural";
	private static final String TEXT_PE_PLURAL = "percentPlural";
	private static final String TEXT_CM_PLURAL = "centimetersPlural";
	private static final String TEXT_PX_PLURAL = "pixelsPlural";
	private static final String TEXT_PT_PLURAL = "pointsPlural";
	private static final String TEXT_MM_PLURAL = "millimetersPlural";

	private static final String TEXT_PC_ABBR = "picasAbbreviated";
	private static final String TEXT_PE_ABBR = "percentAbbreviated";
	private static final String TEXT_IN_ABBR = "inchesAbbreviated";
	private static final String TEXT_CM_ABBR = "centimetersAbbreviated";
	private static final String TEXT_PX_ABBR = "pixelsAbbreviated";
	private static final String TEXT_PT_ABBR = "pointsAbbreviated";
	private static final String TEXT_MM_ABBR = "millimetersAbbreviated";
	
	/**
	 * Matching ignores case and surrounding whitespace; a null argument fails at toLowerCase with
	 * a NullPointerException. recurse false limits the search to this instance's table, so the
	 * fallback instances never call one another.
	 */
	public Unit _parseUnits(String units, boolean recurse) 
		throws IllegalArgumentException {
		units = units.toLowerCase().trim(); 
		// follow the "*" prefix convention of this locale's unit names
		if (units.startsWith("*")){
			// The table's plural inch name acts as the marker. When it has no leading "*", a "*"
			// on the input is removed; when it has one, input without it gets one, so both forms
			// are compared in the table's own style.
			if (!strings.get(TEXT_IN_PLURAL).startsWith("*")){
				units = units.substring(1); 
			}
		}else if (strings.get(TEXT_IN_PLURAL).startsWith("*")){
			units = "*" + units; 
		}
		// Each unit is tried by abbreviation, then plural, then singular. The first equal name
		// wins, so if two units shared a name, the unit earlier in this chain would be returned.
		if (units.equals(strings.get(TEXT_CM_ABBR).toLowerCase())){
			return Unit.CENTIMETERS; 
		} else if (units.equals(strings.get(TEXT_CM_PLURAL).toLowerCase())){
			return Unit.CENTIMETERS; 
		} else if (units.equals(strings.get(TEXT_CM_SINGULAR).toLowerCase())){
			return Unit.CENTIMETERS; 
		} else if (units.equals(strings.get(TEXT_PE_ABBR).toLowerCase())){
			return Unit.PERCENTAGE; 
		} else if (units.equals(strings.get(TEXT_PE_PLURAL).toLowerCase())){
			return Unit.PERCENTAGE; 
		} else if (units.equals(strings.get(TEXT_PE_SINGULAR).toLowerCase())){
			return Unit.PERCENTAGE; 
		} else if (units.equals(strings.get(TEXT_PC_ABBR).toLowerCase())){
			return Unit.PICAS; 
		} else if (units.equals(strings.get(TEXT_PC_PLURAL).toLowerCase())){
			return Unit.PICAS; 
		} else if (units.equals(strings.get(TEXT_PC_SINGULAR).toLowerCase())){
			return Unit.PICAS; 
		} else if (units.equals(strings.get(TEXT_IN_ABBR).toLowerCase())){
			return Unit.INCHES; 
		} else if (units.equals(strings.get(TEXT_IN_PLURAL).toLowerCase())){
			return Unit.INCHES; 
		} else if (units.equals(strings.get(TEXT_IN_SINGULAR).toLowerCase())){
			return Unit.INCHES; 
		} else if (units.equals(strings.get(TEXT_MM_ABBR).toLowerCase())){
			return Unit.MILLIMETERS; 
		} else if (units.equals(strings.get(TEXT_MM_PLURAL).toLowerCase())){
			return Unit.MILLIMETERS; 
		} else if (units.equals(strings.get(TEXT_MM_SINGULAR).toLowerCase())){
			return Unit.MILLIMETERS; 
		} else if (units.equals(strings.get(TEXT_PX_ABBR).toLowerCase())){
			return Unit.PIXELS; 
		} else if (units.equals(strings.get(TEXT_PX_PLURAL).toLowerCase())){
			return Unit.PIXELS; 
		} else if (units.equals(strings.get(TEXT_PX_SINGULAR).toLowerCase())){
			return Unit.PIXELS; 
		} else if (units.equals(strings.get(TEXT_PT_ABBR).toLowerCase())){
			return Unit.POINTS; 
		} else if (units.equals(strings.get(TEXT_PT_PLURAL).toLowerCase())){
			return Unit.POINTS; 
		} else if (units.equals(strings.get(TEXT_PT_SINGULAR).toLowerCase())){
			return Unit.POINTS; 
		} else{
			// Each fallback throws when it finds nothing. Those exceptions are swallowed so the
			// next locale gets a try, and the error below is thrown only after all three have
			// failed. Each fallback receives the text already adjusted for the "*" prefix and
			// applies its own "*" rule again.
			if (recurse){
				try{
					return english._parseUnits(units, false); 
				}catch(Exception e){
					try{
						return english_uk._parseUnits(units, false); 
					}catch(Exception e2){
						try{
							return spanish._parseUnits(units, false); 
						}catch(Exception e3){ 
							
						}
					}
				}
			}
			throw new IllegalArgumentException("Unsupported unit type \"" + units + "\".  This could not be parsed correctly."); 
			
		}
	}
	
	/**
	 * Any value other than exactly 1.0 takes the plural name, so 0, 1.5 and -1 all read as plural.
	 */
	public String getUnitsName(Unit units, double value){
		return getUnitsName(units, value!=1.0); 
	}
	
	public static double inchesToCentimeters(double inches){
		// The same dpi is applied on both sides and cancels out, so 72 serves only as a non-zero
		// factor here.
		return convert(inches, Unit.INCHES, Unit.CENTIMETERS, 72f); 
	}
	
	public static double centimetersToInches(double inches){
		return convert(inches, Unit.CENTIMETERS, Unit.INCHES, 72f); 
	}
	
	/**
	 * PIXELS and PERCENTAGE have no case in either switch, so they pass through unscaled, and
	 * pixels are taken at the given dpi. Example: 2 picas to points at dpi 96 gives 2 * 12 * 96 /
	 * 72 = 32 pixels, then 32 / (96 / 72) = 24 points.
	 */
	public static double convert(double value, Unit oldUnits, Unit newUnits, double dpi){
		// A dpi of 0 would divide by zero in the second switch, so it is replaced with 1.
		if (dpi == 0){
			dpi = 1; 
		}
		
		switch (oldUnits){
			case CENTIMETERS:
				value *= INCHES_PER_CENTIMETER * dpi; 
				break; 
			case INCHES: 
				value *= dpi; 
				break; 
			case POINTS: 
				value *= dpi/72; 
				break; 
			case PICAS: 
				value *= 12d*dpi/72; 
				break; 
			case MILLIMETERS: 
				value *= INCHES_PER_CENTIMETER/10d * dpi; 
				break; 
		}
		
		switch (newUnits){
			case CENTIMETERS:
				value /= INCHES_PER_CENTIMETER * dpi; 
				break; 
			case INCHES: 
				value /= dpi; 
				break; 
			case POINTS: 
				value /= dpi/72; 
				break; 
			case PICAS: 
				value /= 12d*dpi/72; 
				break; 
			case MILLIMETERS: 
				value /= INCHES_PER_CENTIMETER/10d * dpi; 
				break; 
		}
		
		return value; 
	}
	
	/**
	 * An empty name means this table lacks the unit, so the lookup repeats on english. On english
	 * itself the empty case throws IllegalArgumentException instead.
	 */
	public String getUnitsName(Unit units, boolean plural) {
		String unitName = ""; 
		if (plural) {
			if (units == Unit.INCHES) {
				unitName = strings.get(TEXT_IN_PLURAL);
			} else if (units == Unit.PIXELS) {
				unitName = strings.get(TEXT_PX_PLURAL);
			} else if (units == Unit.PICAS) {
				unitName = strings.get(TEXT_PC_PLURAL);
			} else if (units == Unit.POINTS) {
				unitName = strings.get(TEXT_PT_PLURAL);
			} else if (units == Unit.CENTIMETERS) {
				unitName = strings.get(TEXT_CM_PLURAL);
			} else if (units == Unit.MILLIMETERS) {
				unitName = strings.get(TEXT_MM_PLURAL);
			} else if (units == Unit.PERCENTAGE){
				unitName = strings.get(TEXT_PE_PLURAL); 
			}
			if (unitName.length()>0){
				return unitName; 
			}else{
				if (this == english)
					throw new IllegalArgumentException("The parameter "
						+ "units should be either INCHES, PIXELS, POINTS, "
						+ "PICAS, MILLIMETERS, PERCENTAGE or CENTIMETERS."); 
				else 
					return english.getUnitsName(units, plural); 
			}
		}else {
			if (units == Unit.INCHES) {
				unitName = strings.get(TEXT_IN_SINGULAR);
			} else if (units == Unit.PIXELS) {
				unitName = strings.get(TEXT_PX_SINGULAR);
			} else if (units == Unit.POINTS) {
				unitName = strings.get(TEXT_PT_SINGULAR);
			} else if (units == Unit.PERCENTAGE){
				unitName = strings.get(TEXT_PE_SINGULAR); 
			} else if (units == Unit.PICAS) {
				unitName = strings.get(TEXT_PC_SINGULAR);
			} else if (units == Unit.CENTIMETERS) {
				unitName = strings.get(TEXT_CM_SINGULAR);
			}	else if (units == Unit.MILLIMETERS) {
				unitName = strings.get(TEXT_MM_SINGULAR);
			}	
			if (unitName!=null && unitName.length()>0){
				return unitName; 
			}else{
				if (this == english)
					throw new IllegalArgumentException("The argument units "
						+ "should be either INCHES, PIXELS, PERCENTAGE, "
						+ "POINTS, MILLIMETERS or CENTIMETERS."); 
				else 
					return english.getUnitsName(units, plural); 
			}
		}
	}
	
	/**
	 * The plural form is the default.
	 */
	public String getUnitsName(Unit units) {
		return getUnitsName(units, true); 
	}
	
	/**
	 * PERCENTAGE has no branch here, so s stays empty. For that unit every instance therefore ends
	 * at english's IllegalArgumentException.
	 */
	public String getAbbreviatedUnitsName(Unit units){
		String s = ""; 
		if (units == Unit.INCHES){
			s = strings.get(TEXT_IN_ABBR); 
		}else if (units == Unit.PIXELS){
			s = strings.get(TEXT_PX_ABBR); 
		}else if (units == Unit.POINTS){
			s = strings.get(TEXT_PT_ABBR); 
		}else if (units == Unit.CENTIMETERS){
			s = strings.get(TEXT_CM_ABBR); 
		}else if (units == Unit.PICAS){
			s = strings.get(TEXT_PC_ABBR); 
		}else if (units == Unit.MILLIMETERS){
			s = strings.get(TEXT_MM_ABBR); 
		}
		if (s!=null && s.length()>0){
			return s; 
		}else{
			if (this == english)
				throw new IllegalArgumentException("The " 
				+ "argument units should be either INCHES, PIXELS, POINTS, "
				+ "PICAS, MILLIMETERS or CENTIMETERS."); 
			 else 
				return english.getAbbreviatedUnitsName(units); 
		}
	}
}
