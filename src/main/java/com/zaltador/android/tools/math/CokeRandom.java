/*
 * Produces random integers by scaling Math.random() into a range and truncating to int, with
 * overloads that pass closure=true. When closure is false the range is narrowed by one on each
 * adjustable end.
 */
package com.zaltador.android.tools.math;

/**
 * 随机整数生成工具
 * 通过 closure 参数选择上下限的处理方式
 * 同时提供了可设置最低值的生成随机数的方法，最低值不必为0
 */

public class CokeRandom {
	
	/**
	 * 获得从0开始、小于上限的随机整数
	 * @param lessnNum 上限（不包含）
	 * @param closure 为 false 时上限再减一
	 * @return 随机整数
	 */
	public static int getRandomNum(int lessnNum, boolean closure){
		double randomkey =Math.random();		//[0,1)
		if(!closure){							//开区间
			lessnNum = lessnNum -1;
		}

		// The cast truncates toward zero, so lessnNum 10 gives 0..9 with closure true and 0..8
		// with closure false.
		int random = (int)(lessnNum * randomkey);  
		return random;
	}
	
	public static int getRandomNum(int lessnNum){
		return getRandomNum(lessnNum, true);
	}
	
	public static int getRandomNum(int lessMinNum, int lessnNum){
		return getRandomNum(lessMinNum, lessnNum ,true);
	}
	
	public static int getRandomNum(int lessMinNum, int lessnNum, boolean closure){
		double randomkey =Math.random();		//[0,1)
		if(!closure){							//开区间
			lessMinNum = lessMinNum +1;
			lessnNum = lessnNum -1;
		}
		
		// For lessMinNum 5 and lessnNum 10 this gives 5..9 with closure true and 6..8 with closure
		// false.
		int random = (int)( (lessnNum-lessMinNum ) * randomkey)+lessMinNum;  
		return random;
	}
	
}
