/*
 * Mutable record for one cached entry. A value of -1 marks an unset seat, ready state or guild.
 */
package ixrebex.pock;

public final class ItemInfo
{
	public byte seat = -1;
	public String userId = null;
	public String nickname;
	public String account;
	public byte gender = 0;
	public byte avatar = 0;
	public byte readyState = -1;
	public int unreadCount = 0;
	public String infoLine = null;
	public byte guild = -1;
	public Object[] parts = null;
}
